/*
 * Lists folders as move targets. Each row shows the folder name, with "VARecorder" labelled as the
 * default folder, and its entry count. A tap hands the chosen File to the host through
 * onItemListClick.
 */
package com.telrenor.ssrecorder.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telrenor.ssrecorder.R;

import java.io.File;

public class FolderListMoveToAdapter extends RecyclerView.Adapter<FolderListMoveToAdapter.FolderListMoveToViewHolder> {


    /**
     * Set in onCreateViewHolder and used for the label string and the storage path.
     */
    private File[] allFiles;
    private Context adapterContext;
    private onItemListClick onItemListClick;

    public FolderListMoveToAdapter(File[] filesArray, onItemListClick onItemClickListener) {
        allFiles = filesArray;
        onItemListClick = onItemClickListener;
    }

    @NonNull
    @Override
    public FolderListMoveToViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.folder_list_item_move, parent, false);
        adapterContext = parent.getContext();
        return new FolderListMoveToViewHolder(view);
    }


    @Override
    public void onBindViewHolder(@NonNull FolderListMoveToViewHolder holder, int position) {
        String folderName = allFiles[position].getName();

        // An exact match on the default folder's name appends the localized default label. Only
        // the displayed text changes, not the File passed on tap.
        if(folderName.equals("VARecorder")){
            folderName += " (" + adapterContext.getApplicationContext().getString(R.string.app_default_folder) +")";
        }

        holder.list_title.setText(folderName);

        // show the total files
        File m = new File( adapterContext.getExternalFilesDir(null), allFiles[position].getName());
        File[] filesArray = m.listFiles();
        holder.filesNumber.setText(" ( "+ String.valueOf(filesArray.length) +" )");

    }


    @Override
    public int getItemCount() {
        return allFiles.length;
    }



    public class FolderListMoveToViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView list_title;
        private TextView filesNumber;

        public FolderListMoveToViewHolder(@NonNull View itemView) {
            super(itemView);
            list_title = itemView.findViewById(R.id.list_title);
            filesNumber  = itemView.findViewById(R.id.files_number);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view){
            // prevent app crash when double click
            final int index = getAdapterPosition();
            if(index == RecyclerView.NO_POSITION) return;

            onItemListClick.onClickListenerMoveToTargetFolder(allFiles[index]);
        }

    }

    /**
     * A single callback: the host receives the File picked as the destination.
     */
    public interface onItemListClick{
        void onClickListenerMoveToTargetFolder(File file);
    }

}
