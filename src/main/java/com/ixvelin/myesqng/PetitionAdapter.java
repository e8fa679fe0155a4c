/*
 * Backs a RecyclerView list of petitions shown as collapsible cards. Binding a row fills its
 * header text, collapses the card, empties its detail containers and clears the petition's steps
 * and files, so that data has to be put back before the details are built. A tap on the card
 * toggles the detail section, and on the first expansion after a bind it calls
 * PetitionClickListener.onExpand with the position and holder. showDetails then builds one row per
 * step with ProcessStepsBuilder and one row per file with FileListBuilder, and sets detailsLoaded
 * so later taps only toggle visibility. Share buttons on file rows pass the petition and file
 * index to ShareClickListener.
 */
package com.ixvelin.myesqng;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvelin.myesqng.domain.Petition;
import com.ixvelin.myesqng.domain.PetitionFile;

import java.util.ArrayList;

/**
 * Adapter designed to act as an interface between the activity and the RecyclerView widget.
 * */
public class PetitionAdapter extends RecyclerView.Adapter<PetitionAdapter.PetitionViewHolder> {

    /**
     * Held by reference, not copied: list positions index into it, and FileListBuilder reads it
     * again through its petitionIndex.
     */
    private ArrayList<Petition> petitions;
    private PetitionClickListener clickListener;
    private ShareClickListener shareListener;
    /**
     * Used to inflate step and file rows and to resolve step colors.
     */
    Context context;
    /**
     * One flag for the whole adapter; it shows or hides the share button on every file row.
     */
    private boolean canShare;

    public PetitionAdapter(ArrayList<Petition> petitions, Context context, PetitionClickListener clickListener, ShareClickListener shareListener, boolean canShare)
    {
        this.petitions = petitions;
        this.context = context;
        this.clickListener = clickListener;
        this.shareListener = shareListener;
        this.canShare = canShare;
    }


    @Override
    public int getItemCount() {
        return petitions.size();
    }

    @Override
    public PetitionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return  inflateViewHolder(parent, viewType);
    }

    /**
     * Splits each step pair into two parallel arrays, appends step rows and file rows to the
     * holder's containers, sets the section headers and the status line, and marks the holder
     * loaded. Rows are appended without clearing first, so the containers are expected to be
     * empty, as resetViewHolder leaves them.
     */
    public void showDetails(int itemIndex, PetitionViewHolder viewHolder)
    {
        Petition p = petitions.get(itemIndex);

        //Process Steps
        String[] processNames = new String[p.getSteps().size()];
        // Index i in both arrays is step i; for example, steps {"Filing","completed"} and
        // {"Review","running"} give names ["Filing","Review"] and statuses
        // ["completed","running"].
        String[] processStatus = new String[p.getSteps().size()];
        int size = p.getSteps().size();
        System.out.println("SIZE:  "+size);
        for(int i = 0; i<size; i++)
        {
            // Each step array holds the name at index 0 and the status at index 1, as
            // Petition.addStep stores them.
            String []sub = p.getSteps().get(i);
            processNames[i] = sub[0];
            processStatus[i] = sub[1];
        }
        ProcessStepsBuilder psb = new ProcessStepsBuilder(context, processNames, processStatus, viewHolder.stepsContainer);
        psb.addStepViews();
        //Set the section headers' visibility accordingly
        viewHolder.stepsHeader.setVisibility(p.getSteps().size() > 0 ? View.VISIBLE : View.GONE);
        // Each header is hidden when its list is empty, so an empty section shows no title.
        viewHolder.filesHeader.setVisibility(p.getFiles().size() > 0 ? View.VISIBLE : View.GONE);

        //File List
        if(p.getFiles().size() > 0 || p.getSteps().size() > 0)
        {
            // This runs when either list has entries; with no files, addFileViews adds nothing.
            FileListBuilder flb = new FileListBuilder(p.getFiles(), viewHolder.filesContainer, context, itemIndex);
            flb.addFileViews();
        }

        //status
        viewHolder.statusText.setText("Status: " + p.getStatus());
        // With this set, the card's click handler no longer calls onExpand until resetViewHolder
        // clears it.
        viewHolder.detailsLoaded = true;

        if(p.getFiles().size() < 0)
            p.reset();
    }

    @Override
    public void onBindViewHolder(PetitionViewHolder holder, int position) {
        // All binding goes through bindPetition.
        bindPetition(holder, position);
    }


    /**
     * Puts a holder back in its collapsed, empty state. RecyclerView reuses holders, so without
     * this a row would still show the steps, files and expanded state of the petition it showed
     * before.
     */
    public void resetViewHolder(PetitionViewHolder holder)
    {
        holder.detailsLoaded = false;
        holder.expanded = false;
        holder.stepsContainer.removeAllViews();
        holder.filesContainer.removeAllViews();
        holder.filesHeader.setVisibility(View.GONE);
        holder.stepsHeader.setVisibility(View.GONE);
        holder.detailWrapper.setVisibility(View.GONE);
    }

    public void bindPetition(PetitionViewHolder viewHolder, int position)
    {
        // Final so the petition can be read from inner code; only its header fields are read here.
        final Petition p = petitions.get(position);
        //Status and decision bullets
        viewHolder.decisionBullet.setText("\u25CF");
        viewHolder.statusBullet.setText("\u25CF");
        viewHolder.header.setText(p.getTitle());
        viewHolder.headerInfo.setText(p.getCategory()+"   Petition No: "+p.getPetitionNo()+"   dtd: "+p.getDate());
        viewHolder.decisionText.setText("Decision: " + p.getDecision());
        viewHolder.statusText.setText("Status: " + p.getStatus());

        // Runs after the text is set; it only touches the detail part of the card, and reset then
        // empties this petition's steps and files and sets its stage to 0.
        resetViewHolder(viewHolder);
        p.reset();
    }

    /**
     * attachToRoot is false because RecyclerView adds the item view to the parent itself.
     */
    public PetitionViewHolder inflateViewHolder(ViewGroup parent, int viewType)
    {
        //Inflate view
        View layout = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.petition_item, parent, false);

        //Create viewholder
        PetitionViewHolder viewHolder = new PetitionViewHolder(layout);

        return viewHolder;
    }

    /**
     * Builds one step row per index from two parallel arrays; stepStatuses needs at least as many
     * entries as stepNames.
     */
    class ProcessStepsBuilder
    {
        String [] stepNames;
        String [] stepStatuses;
        Context context;
        ViewGroup container;


        public ProcessStepsBuilder(Context context, String [] stepNames, String[] stepStatuses, ViewGroup container)
        {
            this.stepNames = stepNames;
            this.stepStatuses = stepStatuses;
            this.context = context;
            this.container = container;
        }

        /**
         * Icon and color follow the status, lowercased and trimmed: "created" or "running" gives
         * the current-step icon in orange, and "completed" gives a green check. Only an exact
         * empty string gives the uncompleted icon, so a status of spaces does not match it; any
         * other status keeps the not-started color and gets no icon.
         */
        public View createStepView(int index)
        {
            //Inflate the container
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The container supplies layout parameters only; the row is added later by
            // addStepViews.
            View view = inflater.inflate(R.layout.process_step_view, container, false);

            //Extract views
            ImageView icon = (ImageView) view.findViewById(R.id.processIcon);
            TextView name = (TextView) view.findViewById(R.id.processName);

            //Set icon image and text color depending on status.
            int iconId = 0;
            // These defaults are what any status outside the matched cases keeps.
            int colorId = R.color.colorBluePurple;

            if( stepStatuses[index].toLowerCase().trim().equals("created") || stepStatuses[index].toLowerCase().trim().equalsIgnoreCase("running") )
            {
                iconId = R.drawable.ic_current_step_icon;
                colorId = R.color.orange;
            }
            else if(stepStatuses[index].equals(""))
            {
                iconId = R.drawable.ic_uncompeleted_icon;
                colorId = R.color.colorBluePurple;
            }
            else if(stepStatuses[index].toLowerCase().trim().equalsIgnoreCase("completed"))
            {
                iconId = R.drawable.ic_check_circle_black_24dp;
                colorId = R.color.green;
            }

            //Set icon and text
            icon.setImageResource(iconId);
            name.setText(stepNames[index]);
            // Resolves the color resource id to a color value before applying it.
            name.setTextColor(context.getResources().getColor(colorId));


            return view;
        }

        /**
         * The loop runs over the length of stepNames, and each index is also used to read
         * stepStatuses.
         */
        public void addStepViews()
        {
            int size = stepNames.length;
            for(int i = 0; i<size; i++)
                container.addView(createStepView(i));
        }
    }

    /**
     * Builds one row per file; petitionIndex lets each row's share button report which petition
     * and file it belongs to.
     */
    class FileListBuilder
    {
        private ArrayList<PetitionFile> files;
        private ViewGroup container;
        private Context context;
        private int petitionIndex;


        public FileListBuilder(ArrayList<PetitionFile> files, ViewGroup container, Context context, int petitionIndex)
        {
            this.files = files;
            this.container = container;
            this.context = context;
            this.petitionIndex = petitionIndex;
        }

        private View createFileView(final int index)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.petition_file_item, container, false);

            final TextView fileName = (TextView) view.findViewById(R.id.fileName);
            final TextView fileDes = (TextView) view.findViewById(R.id.fileDescription);
            final ImageButton shareButton = (ImageButton) view.findViewById(R.id.sharePetetionBtn);

            // The shared flag is read through the adapter's petitions list at petitionIndex, not
            // through the files field. Shared files start with the unshare image, and the others
            // keep the image the layout sets.
            if(petitions.get(petitionIndex).getFiles().get(index).isShared())
            {
                shareButton.setImageResource(R.drawable.unshare_blue);
            }

            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // index is the file's position, captured when the row is built. The button is
                    // passed along so the listener can change its image.
                    shareListener.onShare(petitionIndex, index, shareButton);
                }
            });

            PetitionFile f = files.get(index);
            // For example, type "PDF", size "120KB" and date d give "PDF | 120KB | d".
            String fileSpecs = f.getType() + " | " + f.getSize() + " | " + f.getDate();
            fileName.setText(f.getFileName());
            fileDes.setText(fileSpecs);

            // The click listener is attached even when the button is hidden.
            shareButton.setVisibility(canShare ? View.VISIBLE : View.GONE);

            return  view;
        }

        public void addFileViews()
        {
            int size = files.size();
            for(int i = 0; i<size; i++)
                container.addView(createFileView(i));
        }
    }

    /**
     * Called only from the card's click handler, on an expansion while detailsLoaded is false.
     */
    public interface PetitionClickListener
    {
        void onExpand(int itemIndex, PetitionViewHolder viewHolder);
    }

    /**
     * Receives the petition index, the file index within that petition, and the tapped button.
     */
    public interface ShareClickListener
    {
        void onShare(int petitionIndex, int fileIndex, ImageButton button);
    }

    /**
     * Holds the card's views plus two flags per holder: expanded, the visible state of
     * detailWrapper, and detailsLoaded, whether the step and file rows are built.
     */
    public class PetitionViewHolder extends RecyclerView.ViewHolder {

        //XML Bindings
        LinearLayout itemWrapper;
        LinearLayout detailWrapper;
        public TextView header;
        public TextView headerInfo;
        public TextView statusText;
        public TextView decisionText;
        public TextView statusBullet;
        public TextView decisionBullet;
        public TextView filesHeader;
        public TextView stepsHeader;

        LinearLayout stepsContainer;
        LinearLayout filesContainer;


        /**
         * Starts false to match the collapsed state that resetViewHolder also sets.
         */
        boolean expanded = false;
        public boolean detailsLoaded = false;
        //Constructor binds all views
        public PetitionViewHolder(final View view)
        {
            super(view);
            itemWrapper = (LinearLayout) view.findViewById(R.id.petitionItemWrapper);
            detailWrapper = (LinearLayout) view.findViewById(R.id.petitionDetailWrapper);
            header = (TextView) view.findViewById(R.id.petitionHeader);
            headerInfo = (TextView) view.findViewById(R.id.petitionHeaderInfo);
            statusText = (TextView) view.findViewById(R.id.petitionStatus);
            decisionText = (TextView) view.findViewById(R.id.petitionDecision);
            statusBullet = (TextView) view.findViewById(R.id.statusBullet);
            decisionBullet = (TextView) view.findViewById(R.id.decisionBullet);
            filesHeader = (TextView) view.findViewById(R.id.filesSectionHeader);
            stepsHeader = (TextView) view.findViewById(R.id.processStepsSectionHeader);

            stepsContainer = (LinearLayout) view.findViewById(R.id.processSteps);
            filesContainer = (LinearLayout) view.findViewById(R.id.petitionFiles);

            // Keeps a reference to the holder so the click listener can pass it to onExpand.
            final PetitionViewHolder holder = this;
            itemWrapper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Show or hide details
                    detailWrapper.setVisibility(expanded ? View.GONE : View.VISIBLE);
                    // onExpand is called only when a collapsed card opens and its details are not
                    // built yet; the position comes from getAdapterPosition at click time.
                    if(expanded == false)
                        if(detailsLoaded == false)
                            clickListener.onExpand(getAdapterPosition(), holder);

                    //Toggle
                    expanded = !expanded;
                }
            });
        }
    }

}
