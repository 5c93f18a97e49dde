/*
 * Lists recordings for an edit screen where each row shows a name-derived label, size, a timestamp
 * chosen by extension, a duration read from the file's metadata, and a checkbox. Checked state
 * lives in selectedArray keyed by row position; a tap toggles it, rebinds every row and then tells
 * the onItemListClick callback. updateClearAll and updateAfterDeleteItem remove files from storage
 * and from the backing array, and the second shifts selection keys so they keep matching their
 * files. The Context used for localized fallback text is captured when the first row is inflated.
 */
package com.telrenor.ssrecorder.Adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telrenor.ssrecorder.R;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AudioListEditAdapter extends RecyclerView.Adapter<AudioListEditAdapter.AudioViewHolder>{

    private File[] allFiles;
    private onItemListClick onItemListClick;
    private Context adapterContext;
    /**
     * Public so the host can read which positions are checked; keys are row positions, so they
     * must move whenever a row is removed.
     */
    public final  SparseBooleanArray selectedArray =new SparseBooleanArray();
    private final int DEFAULT_NAME_PATTERN_LENGTH = 24;

    public AudioListEditAdapter(File[] allFiles, onItemListClick onItemListClick) {
        this.allFiles = allFiles;
        this.onItemListClick = onItemListClick;
    }

    @Override
    public AudioViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.single_list_edit_item, parent,false);
        // Captured here because bind-time fallbacks need a Context and the constructor receives
        // none.
        adapterContext = parent.getContext();
        AudioViewHolder audioViewHolder = new AudioViewHolder(itemView);
        return audioViewHolder;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull AudioListEditAdapter.AudioViewHolder holder, int position) {


        String absoluteFilesPath = allFiles[position].getAbsolutePath();

        File fileLongth = new File(absoluteFilesPath);
        String byteLength = String.valueOf(fileLongth.length() /1024);
        int length = Integer.parseInt(byteLength);

        String filename = allFiles[position].getName();

        holder.list_title.setText(getFileLabel(filename));
        holder.list_file_size.setText(size(length));

        // Suffix tests are case-sensitive, so a name ending in .WAV reaches the unknown branch.
        // .aac rows show the name after the last hyphen, .wav rows the stamp parsed from the name,
        // .m4a rows the file's last-modified time.
        if (retrieveFilenameSuffixes(filename).equals(".aac")){

            holder.list_time.setText(retrieveFilenameWithoutSuffixes(filename));

        }else  if (retrieveFilenameSuffixes(filename).equals(".wav")){

            holder.list_time.setText(filterDateTime(filename));

        }else if (retrieveFilenameSuffixes(filename).equals(".m4a")){

            try {

                // File.lastModified returns 0 for a missing file, which formats as the epoch
                // instead of failing.
                Date lastModified = new Date(fileLongth.lastModified());
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MM_dd, HH:mm:ss", Locale.US);
                String last_modified_datetime = formatter.format(lastModified);
                holder.list_time.setText(last_modified_datetime);
            }catch (Exception e){

                holder.list_time.setText(adapterContext.getString(R.string.unknown));
            }
        }else {
            holder.list_time.setText(adapterContext.getString(R.string.unknown));
        }

        // Both states are set explicitly because a recycled holder keeps the checkbox state of the
        // row it showed before.
        if (selectedArray.get(position))
            holder.delete_check_box.setChecked(true);
        else
            holder.delete_check_box.setChecked(false);

        // Empty files are labelled corrupted without opening the metadata retriever.
        if (fileLongth.length() == 0){

            holder.list_duration.setText(adapterContext.getString(R.string.corrupted));
            return;
        }


        // The absolute path is parsed as a Uri with no scheme; if setDataSource fails, the row
        // shows unknown instead of the exception reaching the list.
        Uri uri = Uri.parse(absoluteFilesPath);
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();

        try {

            mediaMetadataRetriever.setDataSource(adapterContext, uri);
        }catch (Exception e){

            holder.list_duration.setText(adapterContext.getString(R.string.unknown));
            try { mediaMetadataRetriever.release(); } catch (Exception ignored) { } // release() throws IOException on newer SDKs
            return;
        }


        // The retriever is released right after the one read it needs; a null duration means the
        // container gave no value and is shown as corrupted.
        String durationStr = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        try { mediaMetadataRetriever.release(); } catch (Exception ignored) { } // release() throws IOException on newer SDKs
        if (durationStr != null){
            int duration = Integer.parseInt(durationStr);


            // Milliseconds split into hours, minutes mod 60 and seconds mod 60: 3725000 ms gives
            // 01:02:05. Hours are not wrapped, so a 25-hour file prints 25 in the first field.
            String formatDuration = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(duration),
                    TimeUnit.MILLISECONDS.toMinutes(duration) % TimeUnit.HOURS.toMinutes(1),
                    TimeUnit.MILLISECONDS.toSeconds(duration) % TimeUnit.MINUTES.toSeconds(1));

            holder.list_duration.setText(formatDuration);
        }else {
            holder.list_duration.setText(adapterContext.getString(R.string.corrupted));
        }

    }

    @Override
    public int getItemCount() {
        return allFiles.length;
    }

    public void updateClearAll(){

        // Deletes each file from storage, then swaps in an empty array so getItemCount drops to
        // zero.
        for (File file : allFiles){

            file.delete();
        }

        allFiles = new File[0];
        notifyDataSetChanged();
    }

    public void updateAfterDeleteItem(int pos){

        // pos must be a valid index into the current array, or this throws before anything
        // changes.
        allFiles[pos].delete();


        List<File> file = new ArrayList<>();

        // Copies into a list so one element can be removed, then copies back into a new array one
        // element shorter.
        for (int i = 0; i < allFiles.length; i++){

            file.add(i, allFiles[i]);
        }

        file.remove(pos);

        allFiles = new File[file.size()];

        for (int i = 0; i < allFiles.length; i++){

            allFiles[i] = file.get(i);
        }

        // The checks below the removed row move up with their files.
        for (int i = pos; i < allFiles.length; i++) selectedArray.put(i, selectedArray.get(i + 1));
        // After the shift, the key at the new length still holds the old last row's flag; deleting
        // it leaves no entry past the end. For four rows and pos 1, keys 1 and 2 take the flags of
        // 2 and 3, and key 3 is removed.
        selectedArray.delete(allFiles.length);

        // notifyItemRemoved lets RecyclerView animate the single removal and renumber the rows
        // after it.
        notifyItemRemoved(pos);
    }

    /**
     * Host callback, fired after a tap has already toggled that row's check.
     */
    public interface onItemListClick {
        void onClickListener(File file, int position);
    }


    private boolean checkStringPattern(String input){

        Pattern pattern = Pattern.compile( "\\d{4}_\\d{2}_\\d{2}__\\d{2}_\\d{2}_\\d{2}.wav");
        Matcher matcher = pattern.matcher( input );

        boolean matchFound = matcher.lookingAt();
        return matchFound;

    }

    // byteLength is given in KB
    public String size(int byteLength){
        double fileSize = 0.0;
        fileSize = (double) byteLength / 1024;

        DecimalFormat decimalFormat =new DecimalFormat("0.00");
        if (fileSize > 1){
            return decimalFormat.format(fileSize).concat( " MB");
        }else {
            return decimalFormat.format(byteLength).concat( " KB");

        }
    }

    public String filterDateTime(String filename){

        String temp = "";
        String date = "";

        // Only the last 24 characters are tested, so any prefix before the stamp is ignored.
        if (filename.length() >= DEFAULT_NAME_PATTERN_LENGTH){

            temp = filename.substring(filename.length() - DEFAULT_NAME_PATTERN_LENGTH);
            boolean areDateStringPattern = checkStringPattern(temp);
            if (areDateStringPattern){

                date = grapTimeFromPattern(temp);
            }else {

                date = adapterContext.getString(R.string.unknown);
            }
        }else {

            date = adapterContext.getString(R.string.unknown);
        }

        return date;

    }

    public String grapTimeFromPattern(String filename){

        String input = filename;
        // Group 1 excludes the extension and is handed to formatFromPatternDate, which relies on
        // the double underscore it contains.
        Pattern pattern = Pattern.compile("(\\d{4}_\\d{2}_\\d{2}__\\d{2}_\\d{2}_\\d{2}).wav" );
        Matcher matcher = pattern.matcher( input );

        String result = "";

        if ( matcher.find() ) {


            String sub_result = matcher.group(1);

            result = formatFromPatternDate(sub_result);

        } else {

            result = adapterContext.getString(R.string.unknown);
        }

        return result;
    }

    public String formatFromPatternDate(String datetime){

        String temp = datetime;
        String[] parts = temp.split("__");

        String part2 = parts[1];
        String ft = part2.replace("_",":");

        String ss = parts[0]+" , "+ft;
        return ss;
    }

    public String getFileLabel(String fileName){

        String dates = "";
        int length = fileName.length();
        if (length > DEFAULT_NAME_PATTERN_LENGTH){

            // Drops the stamp tail plus one separator character: a 30-character name keeps its
            // first 5 characters.
            dates =fileName.substring(0, (length - DEFAULT_NAME_PATTERN_LENGTH) -1 );
            if (dates.length() == 0){

                String removeWavSuffixes = removeSuffixWav(fileName);
                return removeWavSuffixes;
            }else {

                return dates;
            }
        }else{

            String removeWavSuffixes = removeSuffixWav(fileName);
            return removeWavSuffixes;
        }

    }

    // drops the last four characters when the name ends with .wav
    public String removeSuffixWav(String filename){

        String temp = filename;
        String first_ = "";
        Pattern pattern = Pattern.compile( "\\.wav$");
        Matcher matcher = pattern.matcher( temp );

        if ( matcher.find() ) {

            first_ = filename.substring(0, filename.length() - 4);

        } else {

            first_ = filename;
        }

        return first_;
    }

    public String getLastModifieDateTime(String filePath){

        File file = new File(filePath);
        String last_modifie_datetime_string = "";
        Date lastModified = new Date(file.lastModified());
        // Unlike the .m4a label in onBindViewHolder, this uses day/month/year order and the
        // default locale.
        SimpleDateFormat formatter= new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        last_modifie_datetime_string = formatter.format(lastModified);
        return last_modifie_datetime_string;
    }


    public String retrieveFilenameSuffixes(String fileName){

        String suffixes = "";
        int dotIndex = fileName.lastIndexOf(".");
        if (dotIndex == -1){

            suffixes = "";
            return suffixes;
        }else{

            suffixes = fileName.substring(dotIndex);
            // Logs at debug level on every call, including each suffix test made while binding a
            // row.
            Log.d("FileSuffixes", suffixes);
            return suffixes;
        }
    }

    public String retrieveFilenameWithoutSuffixes(String fileName){

        String finalName = "";
        String cutName = fileName;
        // A name with no hyphen stays whole, so a-b-c.aac gives c and clip.aac gives clip.
        String [] parts = cutName.split("-");
        if (parts.length >= 1){

            finalName = parts[parts.length-1];
            cutName =finalName;
        }

        int dotIndex = finalName.lastIndexOf(".");
        if (dotIndex == -1){

            finalName  = adapterContext.getString(R.string.unknown);
            return finalName;
        }else {

            finalName = cutName.substring(0, dotIndex);
            return finalName;
        }

    }


    public class AudioViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {


        private int checkedposition;
        private boolean isChecked = false;


        private TextView list_title;
        private TextView list_time;
        private TextView list_file_size;
        private TextView list_duration;
        private CheckBox delete_check_box;

        public AudioViewHolder(@NonNull View itemView) {
            super(itemView);
            list_title = itemView.findViewById(R.id.list_title);
            list_time = itemView.findViewById(R.id.list_time);
            list_file_size = itemView.findViewById(R.id.list_file_size);
            list_duration = itemView.findViewById(R.id.list_duration);
            delete_check_box = itemView.findViewById(R.id.delete_check_box);

            itemView.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {


            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION){
                return;
            }else {


                // Toggling before the callback means the host sees the new state;
                // notifyDataSetChanged rebinds all rows so every checkbox follows selectedArray.
                selectedArray.put(position, !selectedArray.get(position));
                AudioListEditAdapter.this.notifyDataSetChanged();

                onItemListClick.onClickListener(allFiles[position], position);
            }
        }

    }
}
