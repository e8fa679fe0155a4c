/*
 * Binds a list of Applicant records to rows inflated from list_item, reusing each row's views
 * through a holder kept in the row's tag. getView writes id and name as one text, then phone,
 * address, city, state, zip and birth date, and shows a blank wherever a value reads "null". It
 * sets the "Email Id" and "Telephone Number" labels on every row it fills. Only the "Owner" role
 * sees the email and call icons and can tap the state text to email or the zip text to dial.
 */
package com.ixvelin.myesqng;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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

import java.util.ArrayList;

public class ContactListAdapter extends BaseAdapter
{
	/**
	 * Stored by reference, so the adapter always reads the caller's current list rather than a
	 * snapshot.
	 */
	private ArrayList<Applicant> records;
	private Context context;
	String userRole;

	public ContactListAdapter(Context context, ArrayList<Applicant> records, String aUserRole)
	{
		this.context = context;
		this.records = records;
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

	public long getItemId(int position)
	{
		// All positions share id 0, so the id cannot identify a row.
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		final ContactListHolder holder;
		final ContactListHolder boundHolder;

		// No recycled row means inflating the layout and finding each child once; otherwise the
		// holder saved in the tag is reused.
		if (convertView == null)
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			convertView = inflater.inflate(R.layout.list_item, null);
			holder = new ContactListHolder();

			holder.appointmentWith = (TextView) convertView.findViewById(R.id.appointmentWith);
			holder.appointmentFor = (TextView) convertView.findViewById(R.id.appointmentFor);
			holder.purpose = (TextView) convertView.findViewById(R.id.purpose);
			holder.appointmentDateTime = (TextView) convertView.findViewById(R.id.appointmentDateTime);
			holder.existingCaseNumber = (TextView) convertView.findViewById(R.id.existingCaseNumber);
			holder.beneficiaryName = (TextView) convertView.findViewById(R.id.beneficiaryName);
			holder.header4 = (TextView) convertView.findViewById(R.id.header4);
			holder.header5 = (TextView) convertView.findViewById(R.id.header5);
			holder.referenceNumber = (TextView) convertView.findViewById(R.id.referenceNumber);
			holder.login = (RelativeLayout) convertView.findViewById(R.id.login);
			holder.appDetails = (LinearLayout) convertView.findViewById(R.id.appdetails);
			holder.emailImage = (ImageView) convertView.findViewById(R.id.emailimg);	
			holder.callImage = (ImageView) convertView.findViewById(R.id.callimg);

			convertView.setTag(holder);
		}
		else
		{
			holder = (ContactListHolder) convertView.getTag();
		}

		// The listeners read views through this reference at tap time, so they act on whatever
		// text the row shows then.
		boundHolder = holder;

		try
		{
			Applicant record = this.records.get(position);
			
			// The id and name are joined with ", ", turning "abc" and "def" into "abc, def".
			String date = record.getId();
			String time = record.getName();
			String dateTime = date + ", " + time;

			holder.appointmentDateTime.setText(dateTime);
			
			// Fields use the text "null" (any case) or a Java null for absent values, shown
			// blank.
			String mobile = record.getPhone();
			if ("null".equalsIgnoreCase(mobile))
			{
				holder.appointmentWith.setText("");
			}
			else
			{
				holder.appointmentWith.setText(mobile);
			}
			
			String address = record.getAddress();
			if ("null".equalsIgnoreCase(address))
			{
				holder.appointmentFor.setText("");
			}
			else
			{
				holder.appointmentFor.setText(address);
			}
			
			String city = record.getCity();
			if ("null".equalsIgnoreCase(city))
			{
				holder.purpose.setText("");
			}
			else
			{
				holder.purpose.setText(city);
			}
			
			// State fills the "Email Id" field and, for owners, is the address the email intent
			// sends to.
			String state = record.getState();
			if ("null".equalsIgnoreCase(state))
			{
				holder.header4.setText("Email Id");
				holder.existingCaseNumber.setText("");
			}
			else
			{
				holder.header4.setText("Email Id");
				holder.existingCaseNumber.setText(state);
			}
			
			// Zip fills the "Telephone Number" field and is what the dial listener reads.
			String zip = record.getZip();
			if ("null".equalsIgnoreCase(zip))
			{
				holder.header5.setText("Telephone Number");
				holder.beneficiaryName.setText("");
			}
			else
			{
				holder.header5.setText("Telephone Number");
				holder.beneficiaryName.setText(zip);
			}
			// Matched in any letter case; all other roles get both icons set to GONE.
			if(userRole.equalsIgnoreCase("Owner")){
				holder.emailImage.setVisibility(View.VISIBLE);	
				holder.callImage.setVisibility(View.VISIBLE);
			}
			else{
				holder.emailImage.setVisibility(View.GONE);	
				holder.callImage.setVisibility(View.GONE);
			}
			String reference = record.getBirthDate();
			if ("null".equalsIgnoreCase(reference))
			{
				holder.referenceNumber.setText("");
			}
			else
			{
				holder.referenceNumber.setText(reference);
			}
			if(userRole.equalsIgnoreCase("Owner")){
			// Dials the shown text trimmed and prefixed with "+", so " 4412 " gives "tel:+4412".
			// ACTION_DIAL opens the dialer without calling, and the new-task flag allows starting
			// it from a context that is not an Activity.
			holder.beneficiaryName.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_DIAL);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setData(Uri.parse("tel:+"
							+ boundHolder.beneficiaryName.getText().toString().trim()));
					context.startActivity(intent);

				}
			});
			}
			if(userRole.equalsIgnoreCase("Owner")){
			// Sends a message/rfc822 intent through a chooser, with the shown text as the only
			// recipient and placeholder subject and body; when no app is found, a toast is shown
			// instead.
			holder.existingCaseNumber.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent Email = new Intent(Intent.ACTION_SEND);
					Email.setType("message/rfc822");
					Email.putExtra(Intent.EXTRA_EMAIL,
							new String[] { boundHolder.existingCaseNumber.getText().toString() });
					Email.putExtra(Intent.EXTRA_SUBJECT, "Enter Subject");
					Email.putExtra(Intent.EXTRA_TEXT, "Enter Text Here");
					try {
						context.startActivity(Intent.createChooser(Email,
								"Send mail"));
					} catch (ActivityNotFoundException ex) {
						Toast.makeText(
								context,
								"There are no email applications installed.",
								Toast.LENGTH_SHORT).show();
					}

				}
			});
			}
		
		}
		catch (Exception exception)
		{
			// An exception here, such as from a null userRole, is printed, and the row is returned
			// with whatever was set before it.
			exception.printStackTrace();
		}

		return convertView;
	}

	/**
	 * Holds a row's child views so recycled rows skip findViewById; login and appDetails are found
	 * but not used here.
	 */
	class ContactListHolder
	{
		public TextView appointmentWith;
		public TextView appointmentFor;
		public TextView purpose;
		public TextView appointmentDateTime;
		public TextView existingCaseNumber;
		public TextView beneficiaryName;
		public TextView header4;
		public TextView header5;
		public TextView referenceNumber;
		RelativeLayout login;
		LinearLayout appDetails;
		ImageView emailImage,callImage;
	}
}
