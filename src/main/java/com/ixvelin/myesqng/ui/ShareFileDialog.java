/*
 * Shares one file of a petition by email, on the portal, or both, or unshares a file that is
 * already shared. The caller passes in the session, the petition, the file index and the list's
 * share button through setup. onCreateDialog then inflates the form and wires the two checkboxes
 * to onClick, which keeps sendByEmail and shareViaPortal in step with them. When the dialog shows,
 * it switches to an unshare prompt if the file is already shared, and it takes over the positive
 * button so a click no longer closes the dialog by itself. submitShare posts a form through
 * ShareTask, and handleResult then updates the view, the file's shared flag and the button icon.
 * resetState clears the four flags so the fragment can be used again.
 */
package com.ixvelin.myesqng.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvelin.myesqng.R;
import com.ixvelin.myesqng.domain.Petition;
import com.ixvelin.myesqng.domain.PetitionFile;
import com.ixvelin.myesqng.util.HttpHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog that shares or unshares one file of a Petition. setup must run before it is created,
 * because creation and onShow read petition and fileIndex without null checks.
 */
public class ShareFileDialog extends DialogFragment implements
        View.OnClickListener {

    /**
     * View references filled by onCreateDialog; they are null until the dialog has been created.
     */
    public LinearLayout emailDetailLayout;
    public TextView portalDetailView;
    public LinearLayout sharingFormLayout;
    public LinearLayout progressLayout;
    public EditText emailInput;
    public TextView errorView;
    public TextView progressDescView;
    public TextView resultView;

    /**
     * Sent to the server as the sid and ds form fields.
     */
    String sessionId;
    String dataSource;

    /**
     * These two mirror the email and portal checkboxes and are set only in onClick.
     */
    public boolean sendByEmail;
    public boolean shareViaPortal;
    /**
     * Set once the server has replied with a result. After that the positive button, relabelled
     * Ok, just closes the dialog.
     */
    public boolean shareDone = false;
    /**
     * Set by showUnshareConfirm. submitShare then ignores both checkboxes.
     */
    public boolean unsharing = false;

    /**
     * Assigned just before execute so that Cancel can reach the running request.
     */
    private ShareTask shareTask = null;
    /**
     * Its buttons are used by showUnshareConfirm, submitShare and handleResult, so those must run
     * after the dialog has been shown.
     */
    private android.support.v7.app.AlertDialog dialog;
    private CheckBox emailCheckBox;
    private CheckBox portalCheckBox;
    private int fileIndex;
    private Petition petition;
    /**
     * The list row's icon, swapped by handleResult after a successful share or unshare.
     */
    private ImageButton shareButton;


    /**
     * fileIndex must be a valid index into petition.getFiles(). Every later lookup uses it unchecked.
     */
    public void setup(String sessionId, String dataSource, final int fileIndex, Petition petition, ImageButton shareButton) {
        this.sessionId = sessionId;
        this.dataSource = dataSource;
        this.fileIndex = fileIndex;
        this.petition = petition;
        this.shareButton = shareButton;
    }

    /**
     * Called from onShow when the file is already shared. It hides the form, asks for confirmation
     * and relabels both buttons.
     */
    public void showUnshareConfirm() {
        unsharing = true;
        progressLayout.setVisibility(View.GONE);
        sharingFormLayout.setVisibility(View.GONE);
        resultView.setText("Do you want to unshare the file?");
        resultView.setTextColor(getResources().getColor(R.color.black));
        resultView.setVisibility(View.VISIBLE);

        dialog.getButton(Dialog.BUTTON_NEGATIVE).setText("Cancel");
        dialog.getButton(Dialog.BUTTON_POSITIVE).setText("Unshare");
    }

    public void showProgress() {
        // The label follows the mode: while unsharing it reads "Unsharing file...", otherwise
        // "Sharing file...".
        progressDescView.setText(unsharing ? "Unsharing file..." : "Sharing file...");
        sharingFormLayout.setVisibility(View.GONE);
        resultView.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the form body and posts it to the share endpoint. Its values are URL-encoded, all but
     * the fixed title. If encoding fails, nothing is sent.
     */
    public void submitShare() {
        String url;
        StringBuilder urlBuilder = new StringBuilder();
        String msg;
        String email, beneficiaryEmail, fileName, path;
        // Only the endpoint comes from the string resource; every parameter travels in the POST
        // body.
        url = getResources().getString(R.string.SHARE_DOCUMENT_TOBEN);
        try {
            urlBuilder.append("sid=").append(URLEncoder.encode(sessionId, "UTF-8"))
                    .append("&ds=").append(URLEncoder.encode(dataSource, "UTF-8"))
                    .append("&action=save");
            email = URLEncoder.encode(emailInput.getText().toString(), "UTF-8");
            // String.valueOf turns a null beneficiary email into the text "null" before it is
            // encoded.
            beneficiaryEmail = URLEncoder.encode(String.valueOf(petition.getBeneficiaryEmail()), "UTF-8");
            fileName = URLEncoder.encode(petition.getFiles().get(fileIndex).getFileName(), "UTF-8");
            path = URLEncoder.encode(petition.getFiles().get(fileIndex).getPath(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }
        // Unsharing sends both flags as NO whatever the checkboxes say. Portal-only sharing sends
        // the petition's beneficiary email, since the email field is not in play.
        if (unsharing) {
            msg = "&sendEmail=NO&showToBen=NO";
        } else if (sendByEmail && shareViaPortal) {
            urlBuilder.append("&beneficiaryEmail=").append(email);
            msg = "&sendEmail=YES&showToBen=YES";
        } else if (sendByEmail) {
            urlBuilder.append("&beneficiaryEmail=").append(email);
            msg = "&sendEmail=YES";
        } else if (shareViaPortal) {
            urlBuilder.append("&beneficiaryEmail=").append(beneficiaryEmail);
            msg = "&showToBen=YES";
        } else {
            // The positive-button handler already stops this case. Here it returns without sending
            // anything or showing progress.
            return;
        }

        urlBuilder.append("&buttonName=Share&fileName=")
                .append(fileName)
                .append("&path=")
                .append(path)
                .append(msg)
                .append("&title = Share Document");
        (shareTask = new ShareTask(unsharing)).execute(new String[]{url, urlBuilder.toString()});
        showProgress();
        // Keeps the button from firing again while the request runs; handleResult makes it
        // clickable again. Cancel stays usable.
        dialog.getButton(Dialog.BUTTON_POSITIVE).setClickable(false);
    }

    /**
     * Clears the flags and the task reference, but leaves petition, fileIndex and the views in
     * place. The views are rebuilt the next time onCreateDialog runs.
     */
    public void resetState() {
        shareTask = null;
        shareViaPortal = false;
        sendByEmail = false;
        shareDone = false;
        unsharing = false;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.share_file_dialog, null);

        emailDetailLayout = (LinearLayout) v.findViewById(R.id.sendEmailDetail);
        portalDetailView = (TextView) v.findViewById(R.id.sharePortalDetail);
        sharingFormLayout = (LinearLayout) v.findViewById(R.id.sharingForm);
        progressLayout = (LinearLayout) v.findViewById(R.id.sharingProgressWrapper);
        emailInput = (EditText) v.findViewById(R.id.beneficiaryEmail);
        errorView = (TextView) v.findViewById(R.id.errorMsg);
        progressDescView = (TextView) v.findViewById(R.id.progressDesc);
        emailCheckBox = (CheckBox) v.findViewById(R.id.shareViaEmail);
        portalCheckBox = (CheckBox) v.findViewById(R.id.shareViaPortal);
        resultView = (TextView) v.findViewById(R.id.resultMessage);

        emailCheckBox.setOnClickListener(this);
        portalCheckBox.setOnClickListener(this);

        // Prefills the field with the petition's beneficiary email; the user may change it before
        // sharing by email.
        emailInput.setText(petition.getBeneficiaryEmail());

        builder.setView(v)
                .setPositiveButton("Share", null)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Once cancelled, the AsyncTask skips onPostExecute, so handleResult never
                        // runs for this request.
                        if (shareTask != null) {
                            shareTask.cancel(true);
                        }
                        dialog.dismiss();
                        resetState();
                    }
                });

        dialog = builder.create();
        // Touching outside the dialog does nothing, which leaves the buttons as the way to close
        // it.
        dialog.setCanceledOnTouchOutside(false);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialogInterface) {
                // The file's shared flag decides the mode: shared files get the unshare prompt,
                // others the share form.
                boolean shared = petition.getFiles().get(fileIndex).isShared();
                if (shared) {
                    showUnshareConfirm();
                }

                ((android.support.v7.app.AlertDialog) dialogInterface).getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (shareDone) {
                                    dialogInterface.dismiss();
                                    resetState();
                                    return;
                                }

                                // Only an empty field is rejected here; the dialog stays open with
                                // the error shown.
                                if (sendByEmail && emailInput.getText().toString().equals("")) {
                                    errorView.setText("Please Input a valid email");
                                    errorView.setVisibility(View.VISIBLE);
                                    return;
                                }
                                // With nothing chosen, the dialog closes with a toast and no
                                // request is sent.
                                if (!sendByEmail && !shareViaPortal && !unsharing) {
                                    Toast.makeText(getActivity(), "Nothing selected!!", Toast.LENGTH_SHORT).show();
                                    dialogInterface.dismiss();
                                    resetState();
                                    return;
                                }

                                submitShare();
                            }
                        }
                );
            }
        });

        return dialog;
    }

    @Override
    public void onClick(View view) {
        // Only the two checkboxes register this listener, so the cast always holds.
        boolean checked = ((CheckBox) view).isChecked();

        // Check which checkbox was clicked
        switch (view.getId()) {
            case R.id.shareViaEmail:
                sendByEmail = checked;
                // The detail view for each option is visible only while its box is checked.
                emailDetailLayout.setVisibility(checked ? View.VISIBLE : View.GONE);
                break;
            case R.id.shareViaPortal:
                shareViaPortal = checked;
                portalDetailView.setVisibility(checked ? View.VISIBLE : View.GONE);
                break;
        }
    }

    /**
     * unshareFlag is captured when the task is built, so the result applies to the mode the
     * request was sent in, even if unsharing changes later.
     */
    class ShareTask extends AsyncTask {

        private boolean unshareFlag = false;

        public ShareTask(boolean unshareFlag) {
            this.unshareFlag = unshareFlag;
        }

        /**
         * Returns null on any exception, and also when postForm itself returns null after a
         * connection or HTTP failure.
         */
        protected String postRequest(String... params) {
            String shareUrl = params[0];
            String formData = params[1];
            String result = null;

            try {
                result = HttpHelper.postForm(shareUrl, formData);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * Runs on the main thread through onPostExecute. A reply holding "result" replaces the
         * form with its message: black for "success", red otherwise. It also hides Cancel and sets
         * shareDone.
         */
        protected void handleResult(String result){
            dialog.getButton(Dialog.BUTTON_POSITIVE).setClickable(true);
            if (result != null) {
                JSONObject response;
                try {
                    response = new JSONObject(result);
                    // A JSON reply without a "result" key changes nothing further, so the progress
                    // view stays on screen.
                    if (response.has("result")) {
                        sharingFormLayout.setVisibility(View.GONE);
                        progressLayout.setVisibility(View.GONE);

                        String resultCode = response.getString("result");

                        dialog.getButton(Dialog.BUTTON_NEGATIVE).setVisibility(View.GONE);

                        dialog.getButton(Dialog.BUTTON_POSITIVE).setText("Ok");
                        resultView.setText(response.getString("message"));
                        resultView.setTextColor(resultCode.equals("success") ?
                                getResources().getColor(R.color.black) :
                                getResources().getColor(R.color.red)
                        );
                        resultView.setVisibility(View.VISIBLE);
                        shareDone = true;
                        if (resultCode.equals("success")) {
                            // Example: after a successful share, the file becomes shared and the
                            // icon becomes unshare_blue. After an unshare, the file is marked not
                            // shared and the icon becomes share_blue.
                            petition.getFiles().get(fileIndex).setShared(!unshareFlag);
                            shareButton.setImageResource(unshareFlag ?
                                    R.drawable.share_blue : R.drawable.unshare_blue);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // A null result brings the form back so the user can retry.
                sharingFormLayout.setVisibility(View.VISIBLE);
                progressLayout.setVisibility(View.GONE);
                Toast.makeText(getActivity(), "Connection Error!: ", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // execute was given a String[], which Java passes as the varargs array itself, so this
            // cast succeeds.
            return postRequest((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is postRequest's string, or null.
            handleResult((String) result);
        }
    }
}
