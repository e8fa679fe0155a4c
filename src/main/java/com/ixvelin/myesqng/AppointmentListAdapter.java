/*
 * Binds a list of Applicant records to rows inflated from list_item for an Android list, reusing
 * each row's looked-up views through a holder stored as the row's tag. getView copies record
 * fields into the row and blanks any that hold the text "null". For "MemberPlus" records it also
 * sets the header labels. For the "Owner" role it shows the email and call icons and makes the
 * email and phone texts open an email chooser or the dialer. Rows whose city reads "Existing Case"
 * get a button that runs ExistingDetailsTask to fetch details over HTTP and show them in a dialog.
 */
package com.ixvelin.myesqng;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvelin.myesqng.domain.Applicant;
import com.ixvelin.myesqng.util.HttpHelper;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONObject;

public class AppointmentListAdapter extends BaseAdapter
{
	/**
	 * Held by reference, not copied: getCount, getItem and getView read the caller's list each
	 * time they run.
	 */
	private ArrayList<Applicant> records;
	private Context context;
	String userRole;
	/**
	 * Used only as the URL-encoded sid and ds query parameters of the existing-details request.
	 */
	String dataSource, sessionId;
	/**
	 * Written by showDetails from each parsed response, so they hold the values of the latest
	 * successful fetch; customerName is stored but never displayed.
	 */
	String caseNumber, beneficiaryName, customerName, petitionType, petitionDate;

	public AppointmentListAdapter(Context context, ArrayList<Applicant> records, String aSessionId, String aDataSource, String aUserRole)
	{
		this.context = context;
		this.records = records;
		this.sessionId = aSessionId;
		this.dataSource = aDataSource;
		this.userRole = aUserRole;
	}

	public int getCount()
	{
		return this.records.size();
	}

	public Object getItem(int position)
	{
		return this.records.get(position);
	}

	/**
	 * Every position reports id 0, so rows cannot be told apart by id.
	 */
	public long getItemId(int position)
	{
		return 0;
	}

	/**
	 * Builds or recycles a row, then fills it from the record at position. Any exception while
	 * filling is printed and the row is still returned, keeping whatever the earlier steps had
	 * already set.
	 */
	public View getView(int position, View convertView, ViewGroup parent)
	{
		final AppointmentViewHolder holder;
		final AppointmentViewHolder boundHolder;

		// A null convertView means there is no row to recycle, so the layout is inflated and each
		// child is found once and kept in a new holder; recycled rows get their holder back from
		// the tag.
		if (convertView == null)
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			convertView = inflater.inflate(R.layout.list_item, null);
			holder = new AppointmentViewHolder();

			holder.viewExisting = (ImageView) convertView.findViewById(R.id.viewExisting);
			holder.emailImage = (ImageView) convertView.findViewById(R.id.emailimg);	
			holder.callImage = (ImageView) convertView.findViewById(R.id.callimg);

			holder.appointmentWith = (TextView) convertView.findViewById(R.id.appointmentWith);
			holder.appointmentFor = (TextView) convertView.findViewById(R.id.appointmentFor);
			holder.purpose = (TextView) convertView.findViewById(R.id.purpose);
			holder.appointmentDateTime = (TextView) convertView.findViewById(R.id.appointmentDateTime);
			holder.existingCaseNumber = (TextView) convertView.findViewById(R.id.existingCaseNumber);
			holder.beneficiaryName = (TextView) convertView.findViewById(R.id.beneficiaryName);
			holder.referenceNumber = (TextView) convertView.findViewById(R.id.referenceNumber);
			holder.header4 = (TextView) convertView.findViewById(R.id.header4);
			holder.header5 = (TextView) convertView.findViewById(R.id.header5);

			holder.login = (RelativeLayout) convertView.findViewById(R.id.login);
			holder.appDetails = (LinearLayout) convertView.findViewById(R.id.appdetails);

			convertView.setTag(holder);
		}
		else
		{
			holder = (AppointmentViewHolder) convertView.getTag();
		}

		// The click listeners read views through this reference, so they act on the text a view
		// shows when tapped, not on the record value bound here.
		boundHolder = holder;

		try
		{
			Applicant record = this.records.get(position);

			// Id and name are joined with a comma and a space, so id "abc" and name "def" show as
			// "abc, def"; a Java null in either becomes the text "null" through concatenation.
			String date = record.getId();
			String time = record.getName();
			String dateTime = date + ", " + time;

			holder.appointmentDateTime.setText(dateTime);
			
			String mobile = record.getPhone();
			// The check is called on the value itself, so a Java null from a getter throws here
			// and the final catch stops filling this row; only the text "null" is shown blank.
			if (mobile.equalsIgnoreCase("null"))
			{
				holder.appointmentWith.setText("");
			}
			else
			{
				holder.appointmentWith.setText(mobile);
			}
			
			String address = record.getAddress();
			if (address.equalsIgnoreCase("null"))
			{
				holder.appointmentFor.setText("");
			}
			else
			{
				holder.appointmentFor.setText(address);
			}
			
			String city = record.getCity();
			if (city.equalsIgnoreCase("null"))
			{
				holder.purpose.setText("");
			}
			else
			{
				holder.purpose.setText(city);
			}
			
			String nationality = record.getNationality();
			// Only "MemberPlus" records set the header4 and header5 labels, and their email text
			// gets a leading space; other records leave both headers as they already were.
			if (nationality.equalsIgnoreCase("MemberPlus")) {
			String emailStatus = record.getEmailStatus();
		
			// emailStatus only decides between blank and filled; the text shown is the record's
			// state.
			if (emailStatus.equalsIgnoreCase("null"))
			{
				holder.header4.setText("Email Id");
				holder.existingCaseNumber.setText("");
			}
			else
			{
				holder.header4.setText("Email Id");
				holder.existingCaseNumber.setText(" "+record.getState());
			}}
			else 
			{
				String emailStatus = record.getEmailStatus();
				if (emailStatus.equalsIgnoreCase("null"))
				{
					holder.existingCaseNumber.setText("");
				}
				else
				{
					holder.existingCaseNumber.setText(record.getState());
				}
			}
			// The role match ignores letter case; for every other role the icons are set to GONE,
			// so they take no space in the row.
			if(userRole.equalsIgnoreCase("Owner")){
				holder.emailImage.setVisibility(View.VISIBLE);
				holder.callImage.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.emailImage.setVisibility(View.GONE);
				holder.callImage.setVisibility(View.GONE);
			}
			
			if(nationality.equalsIgnoreCase("MemberPlus")) 
			{
				String country = record.getCountry();
				// country only decides between blank and filled; the text shown is the record's
				// zip.
				if (country.equalsIgnoreCase("null"))
				{
					holder.header5.setText("Telephone Number");
					holder.beneficiaryName.setText("");
				}
				else
				{
					holder.header5.setText("Telephone Number");
				holder.beneficiaryName.setText(record.getZip());
					
				}
			}
			else
			{
				String country = record.getCountry();
				if (country.equalsIgnoreCase("null"))
				{
					holder.beneficiaryName.setText("");
				}
				else
				{
					holder.beneficiaryName.setText(record.getZip());
				}
			}
			String reference = record.getBirthDate();
			if (reference.equalsIgnoreCase("null"))
			{
				holder.referenceNumber.setText("");
			}
			else
			{
				holder.referenceNumber.setText(reference);
			}
			// Dials whatever beneficiaryName shows when tapped, trimmed and prefixed with "+", so
			// " 4412 " becomes "tel:+4412". ACTION_DIAL opens the dialer without placing the call,
			// and the new-task flag lets startActivity run from a context that is not an Activity.
			if(userRole.equalsIgnoreCase("Owner") ){
			holder.beneficiaryName.setOnClickListener(new View.OnClickListener() 
			{

				@Override
				public void onClick(View v)
				{

					Intent intent = new Intent(Intent.ACTION_DIAL);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setData(Uri.parse("tel:+" + boundHolder.beneficiaryName.getText().toString().trim()));
					context.startActivity(intent);

				}
			});
			}
			// Sends the shown email text as the only recipient, with fixed placeholder subject and
			// body. If no app can take the chooser, the ActivityNotFoundException becomes a toast.
			if(userRole.equalsIgnoreCase("Owner") ){
			holder.existingCaseNumber.setOnClickListener(new View.OnClickListener() 
			{

				@Override
				public void onClick(View v)
				{
					Intent Email = new Intent(Intent.ACTION_SEND);
					Email.setType("message/rfc822");
					Email.putExtra(Intent.EXTRA_EMAIL, new String[] { boundHolder.existingCaseNumber.getText().toString() });
					Email.putExtra(Intent.EXTRA_SUBJECT, "Enter Subject");
					Email.putExtra(Intent.EXTRA_TEXT, "Enter Text Here");
					try
					{
						context.startActivity(Intent.createChooser(Email, "Send mail"));
					}
					catch (ActivityNotFoundException ex)
					{
						Toast.makeText(context, "There are no email applications installed.", Toast.LENGTH_SHORT).show();
					}

				}
			});
			}
			
			final String city1 = record.getCity();
			// The match is the whole text "Existing Case" in any letter case. Every other row
			// hides the button, so a recycled row does not keep it visible.
			if (city1.equalsIgnoreCase("Existing Case"))
			{
				
				holder.viewExisting.setVisibility(View.VISIBLE);
				holder.viewExisting.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						try
						{
							// The id is appended unencoded, while sid and ds are URL-encoded: id
							// "R1", sid "a b" and ds "x" give "id=R1&sid=a+b&ds=x". The encode
							// call declares a checked exception, which is why this block sits in a
							// try.
							String params = "id=" + record.getBirthDate();
							params += "&sid=" + URLEncoder.encode(AppointmentListAdapter.this.sessionId, "UTF-8");
							params += "&ds=" + URLEncoder.encode(AppointmentListAdapter.this.dataSource, "UTF-8");
							String url = context.getString(R.string.EXISTING_DETAILS_URL) + "?" + params;
							// A new task is made on every tap because an AsyncTask instance can be
							// executed only once; the click returns at once and the dialog appears
							// later.
							ExistingDetailsTask task = new ExistingDetailsTask();
							task.execute(new String[] { url });
						}
						catch (Exception exception)
						{
							exception.printStackTrace();
						}
						
					}
				});
			}
			else
			{
				holder.viewExisting.setVisibility(View.GONE);
				
			}

		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}

		return convertView;
	}

	/**
	 * Caches a row's child views so recycled rows skip findViewById; login and appDetails are
	 * looked up but not used by this adapter.
	 */
	class AppointmentViewHolder
	{
		public TextView appointmentWith;
		public TextView appointmentFor;
		public TextView purpose;
		public TextView appointmentDateTime;
		public TextView existingCaseNumber;
		public TextView beneficiaryName;
		public TextView referenceNumber;
		public TextView header4;
		public TextView header5;
		RelativeLayout login;
		LinearLayout appDetails;
		ImageView viewExisting,emailImage, callImage;
	}

	/**
	 * doInBackground fetches the URL on a worker thread, and onPostExecute then parses the
	 * response and shows the dialog on the UI thread.
	 */
	public class ExistingDetailsTask extends AsyncTask
	{
		protected void onPreExecute()
		{
		}

		/**
		 * Only the first URL is fetched. On any failure the stack trace is printed and null is
		 * returned, and that null is then passed to showDetails.
		 */
		protected String fetchResponse(String... urls)
		{
			String result = null;

			try
			{
				result = HttpHelper.httpGet(urls[0]);
			}
			catch (Exception exception)
			{
				exception.printStackTrace();
			}

			return result;
		}

		/**
		 * A parse error or a missing key throws before the dialog is built, so the catch prints it
		 * and nothing is shown. The fields are assigned in order, so a key missing partway leaves
		 * the earlier fields already updated.
		 */
		protected void showDetails(String results)
		{
			try
			{
				JSONObject jsonResults = new JSONObject(results);

				caseNumber = jsonResults.getString("existingCaseNumber");
				beneficiaryName = jsonResults.getString("beneficiaryName");
				customerName = jsonResults.getString("customerName");
				petitionType = jsonResults.getString("petitionType");
				petitionDate = jsonResults.getString("petitionDate");
				
				android.support.v7.app.AppCompatDialog dialog = new android.support.v7.app.AppCompatDialog(context);
				dialog.setContentView(R.layout.existing_details);
				dialog.setTitle("Existing Petition Details");
				
				TextView petitionValue = (TextView)dialog.findViewById(R.id.petitionValue);
				TextView beneficiaryNameValue = (TextView)dialog.findViewById(R.id.beneficiaryNameValue);
				TextView dateValue = (TextView)dialog.findViewById(R.id.DateValue);
				TextView typeValue = (TextView)dialog.findViewById(R.id.typeValue);
				
				petitionValue.setText(caseNumber);
				beneficiaryNameValue.setText(beneficiaryName);
				dateValue.setText(petitionDate);
				typeValue.setText(petitionType);
				
				dialog.show();
				
			}
			catch (Exception exception)
			{
				exception.printStackTrace();
			}
		}
		

		@Override
		protected Object doInBackground(Object[] params)
		{
			// execute was given a String[], which Java passes as the Object[] varargs array
			// itself, so this cast succeeds.
			return fetchResponse((String[]) params);
		}

		@Override
		protected void onPostExecute(Object object)
		{
			showDetails((String)object);
		}
	}

}
