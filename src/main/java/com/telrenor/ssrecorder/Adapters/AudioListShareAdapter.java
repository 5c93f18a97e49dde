/*
 * Backs a RecyclerView of audio files with a selection checkbox per row, filling each row with a
 * name label, a size, a time string and a playback duration. The time string depends on the
 * extension: it comes from the name for .aac and .wav files and from the modification time for
 * .m4a files. Tapping a row flips that position in selectedArray, redraws the list and passes the
 * file to the listener. The delete methods remove files from storage and from the array while
 * keeping selectedArray in line with row positions. adapterContext is only set once a view holder
 * has been created, so the helpers that read it need that to happen first.
 */
package com.telrenor.ssrecorder.Adapters;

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
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AudioListShareAdapter extends RecyclerView.Adapter<AudioListShareAdapter.AudioViewHolder>{

    private onItemListClick onItemListClick;
    /**
     * Keyed by adapter position, not by file, so it has to be shifted whenever a row is removed;
     * public so callers can read which rows are checked.
     */
    public final SparseBooleanArray selectedArray = new SparseBooleanArray();
    private File[] allFiles;
    /**
     * Null until onCreateViewHolder runs; binding and the name-parsing helpers use it for the
     * "unknown" and "corrupted" strings.
     */
    private Context adapterContext;
    /**
     * Matches the length of a "yyyy_MM_dd__HH_mm_ss.wav" tail: 20 timestamp characters plus 4 for
     * ".wav".
     */
    private final int DEFAULT_NAME_PATTERN_LENGTH = 24;

    public interface onItemListClick{
        void onClickListener(File file, int position);
    }

    public AudioListShareAdapter(File[] allFiles,onItemListClick onItemListClick) {

        this.allFiles = allFiles;
        this.onItemListClick = onItemListClick;

    }

    @NonNull
    @Override
    public AudioViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.single_list_edit_item,parent,false);
        adapterContext = parent.getContext();
        return new AudioViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AudioViewHolder holder, int position) {

        String path = allFiles[position].getAbsolutePath();
        File currentFile = new File(path);
        // Truncating division to whole KB, so 1500 bytes becomes 1 and files under 1024 bytes show
        // 0.
        int fileSize = Integer.parseInt(String.valueOf(currentFile.length()/1024));
        String fileName = allFiles[position].getName();

        holder.list_title.setText(getFileLabel(fileName));
        holder.list_file_size.setText(size(fileSize));

        // The comparison is case-sensitive, so ".WAV" or ".AAC" falls through to the "unknown"
        // branch.
        if (retrieveFilenameSuffixes(fileName).equals(".aac")) {
            // For .aac the text after the last hyphen, minus its extension, is shown, e.g.
            // "rec-clip.aac" gives "clip".
            holder.list_time.setText(retrieveFilenameWithoutSuffixes(fileName));
        }else if (retrieveFilenameSuffixes(fileName).equals(".wav")){
            holder.list_time.setText(filterDateTime(fileName));
        }else if (retrieveFilenameSuffixes(fileName).equals(".m4a")) {
            try {
                Date lastModDate = new Date(currentFile.lastModified());
                String strDateFormat = "yyyy_MM_dd, HH:mm:ss";
                DateFormat dateFormat = new SimpleDateFormat(strDateFormat, Locale.US);
                String formattedDate= dateFormat.format(lastModDate);
                holder.list_time.setText(formattedDate);
            } catch (Exception e) {
                holder.list_time.setText(adapterContext.getString(R.string.unknown));
            }
        }else {
            holder.list_time.setText(adapterContext.getString(R.string.unknown));
        }

        // Both states are set because holders are recycled; a reused row would otherwise keep the
        // checkbox of its previous file.
        if (selectedArray.get(position)){
            holder.delete_check_box.setChecked(true);
        }else {
            holder.delete_check_box.setChecked(false);

        }

        // An empty file is labelled corrupted without opening the retriever; the other fields are
        // already filled, so returning early loses nothing.
        if (currentFile.length() ==0){
            holder.list_duration.setText(adapterContext.getString(R.string.corrupted));
            return;
        }

        Uri uri = Uri.parse(path);
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();

        try{
            mmr.setDataSource(adapterContext,uri);
        }catch (Exception e){
            holder.list_duration.setText(adapterContext.getString(R.string.unknown));
            // The retriever is released on the failure path too before leaving with "unknown".
            try { mmr.release(); } catch (Exception ignored) { } // release() throws IOException on newer SDKs
            return;
        }
        String durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        // Only the duration string is needed, so the retriever is freed before that string is
        // parsed.
        try { mmr.release(); } catch (Exception ignored) { } // release() throws IOException on newer SDKs
        if (durationStr != null) {
            int millSecond = Integer.parseInt(durationStr);
            // Minutes and seconds are reduced modulo 60 but hours are not, e.g. 3723000 ms gives
            // 01:02:03.
            String formattedDuration = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(millSecond),
                    TimeUnit.MILLISECONDS.toMinutes(millSecond) % TimeUnit.HOURS.toMinutes(1),
                    TimeUnit.MILLISECONDS.toSeconds(millSecond) % TimeUnit.MINUTES.toSeconds(1));

            holder.list_duration.setText(formattedDuration);
        }else {
            holder.list_duration.setText(adapterContext.getString(R.string.corrupted));
        }

    }

    @Override
    public int getItemCount() {
        return allFiles.length;
    }

    public class AudioViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        private TextView list_title;
        private TextView list_file_size;
        private TextView list_time;
        private TextView list_duration;
        private CheckBox delete_check_box;
        private int checkedposition;
        private boolean isChecked = false;

        public AudioViewHolder(@NonNull View itemView) {
            super(itemView);

            list_title = itemView.findViewById(R.id.list_title);
            list_file_size = itemView.findViewById(R.id.list_file_size);
            list_time = itemView.findViewById(R.id.list_time);
            list_duration = itemView.findViewById(R.id.list_duration);
            delete_check_box = itemView.findViewById(R.id.delete_check_box);

            itemView.setOnClickListener(this);


        }

        @Override
        public void onClick(View v) {
            // Position is read at click time rather than stored at bind time, so it stays correct
            // after earlier rows are removed.
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return;    // make sure position is valid
            // set new "checked" state in the model not the ViewHolder
            selectedArray.put(position, !selectedArray.get(position));
            // Every row is rebound so the toggled checkbox is redrawn from selectedArray.
            notifyDataSetChanged();

            // tell the listener which file was clicked
            onItemListClick.onClickListener(allFiles[position],position);

        }
    }

    /**
     * Each file is deleted from storage without checking the result, then the list is emptied.
     */
    public void updateClearAll(){
        for (int x = 0; x < allFiles.length; x++){
            allFiles[x].delete();
        }
        allFiles = new File[0];
        notifyDataSetChanged();
    }

    /**
     * position must lie within allFiles, or the first line throws ArrayIndexOutOfBoundsException.
     */
    public void updateAfterDeleteItem(int position){
        //delete the file from storage
        allFiles[position].delete();

        //remove the item in recylerview
        List<File> tempList = new ArrayList<>();
        for (int x = 0; x < allFiles.length; x++){
            tempList.add(x,allFiles[x]);
        }
        tempList.remove(position);

        int tempSize = tempList.size();
        allFiles = new File[tempSize];
        for (int x=0; x < tempSize;x++){
            allFiles[x] = tempList.get(x);
        }
        // The checks below the removed row move up with their files.
        for (int x = position; x < allFiles.length; x++) selectedArray.put(x, selectedArray.get(x + 1));
        // After the shift, the old last key equals the new length and is dropped; with 3 files and
        // position 1, key 1 takes key 2's value and key 2 is deleted.
        selectedArray.delete(allFiles.length);
        notifyItemRemoved(position);
    }

    /**
     * lookingAt anchors only at the start, and the unescaped dot before "wav" matches any
     * character.
     */
    private boolean checkStringPattern(String string){
        String str_Pattern = "\\d{4}_\\d{2}_\\d{2}__\\d{2}_\\d{2}_\\d{2}.wav"; //yyyy_MM_dd__HH_mm_ss.wav
        Pattern pattern = Pattern.compile(str_Pattern);
        Matcher matcher = pattern.matcher(string);
        return matcher.lookingAt();
    }

    /**
     * size is in KB; above 1024 KB it becomes MB, e.g. 2048 gives "2.00 MB", 512 gives "512.00
     * KB", and exactly 1024 stays "1024.00 KB".
     */
    public String size(int size){
        String hrSize;
        double d = size / 1024.0;
        DecimalFormat dec = new DecimalFormat("0.00");
        if (d > 1){
            hrSize = (dec.format(d).concat(" MB"));
        }else {
            hrSize = (dec.format(size).concat( " KB"));
        }

        return hrSize;
    }

    public String filterDateTime(String fullname){
        String processedString = adapterContext.getString(R.string.unknown);
        // Names shorter than 24 characters stay "unknown"; otherwise only the last 24 characters
        // are tested against the timestamp pattern.
        if (fullname.length() >= DEFAULT_NAME_PATTERN_LENGTH){
            String fileNamePattern = fullname.substring(fullname.length() - DEFAULT_NAME_PATTERN_LENGTH);

            if (checkStringPattern(fileNamePattern)) {
                processedString = grapTimeFromPattern(fileNamePattern);
            }else{
                processedString = adapterContext.getString(R.string.unknown);
            }
        }
        return processedString;
    }

    /**
     * Group 1 captures the timestamp without its extension for formatting.
     */
    public String grapTimeFromPattern(String dateTimeString){
        String processedDateTimeString;
        String str_Pattern = "(\\d{4}_\\d{2}_\\d{2}__\\d{2}_\\d{2}_\\d{2}).wav";
        Pattern pattern = Pattern.compile(str_Pattern);
        Matcher matcher = pattern.matcher(dateTimeString);
        if (matcher.find()){
            processedDateTimeString = formatFromPatternDate(matcher.group(1));
        }else {
            processedDateTimeString = adapterContext.getString(R.string.unknown);
        }
        return processedDateTimeString;

    }

    /**
     * Relies on the pattern check upstream to guarantee a "__" separator; "yyyy_MM_dd__HH_mm_ss"
     * becomes "yyyy_MM_dd , HH:mm:ss".
     */
    public String formatFromPatternDate(String string){

        String [] split = string.split("__");
        String time = split[1].replace("_",":");

        return split[0] + " , " + time;
    }

    /**
     * Longer names drop the 24-character timestamp tail plus one separator character, so a
     * 30-character name keeps its first 5 characters. A 25-character name leaves nothing, and the
     * ".wav"-stripped full name is used instead.
     */
    public String getFileLabel(String fullname){
        String processedNameString;
        int nameLength = fullname.length();
        if (nameLength <= DEFAULT_NAME_PATTERN_LENGTH) {
            processedNameString = removeSuffixWav(fullname);
        }else {
            int substringFullNamLength = nameLength - DEFAULT_NAME_PATTERN_LENGTH - 1;
            String tempName = fullname.substring(0, substringFullNamLength);
            if (tempName.length() == 0)
                tempName = removeSuffixWav(fullname);
            processedNameString = tempName;
        }
        return processedNameString;
    }

    public String removeSuffixWav(String string){
        String str_Pattern = "\\.wav$";
        Pattern pattern = Pattern.compile(str_Pattern);
        Matcher matcher = pattern.matcher(string);
        // The pattern matches only at the end of the name, so the last four characters are ".wav".
        if (matcher.find()) {
            // The pattern matches only at the end of the name, so exactly four characters are cut.
            return string.substring(0, string.length() - 4);
        }else{
            return string;
        }
    }

    /**
     * Formats with the default locale; a missing file has a lastModified of 0, so it shows the
     * epoch.
     */
    public String getLastModifieDateTime(String path) {

        File currentFile = new File(path);

        Date lastModDate = new Date(currentFile.lastModified());
        String pattern = "dd/MM/yyyy HH:mm:ss";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);

        String date = simpleDateFormat.format(lastModDate);

        return date;
    }

    /**
     * Returns the text from the last dot onward, dot included, so "a.tar.gz" gives ".gz". A name
     * without a dot gives an empty string, which none of the suffix branches in onBindViewHolder
     * match.
     */
    public String retrieveFilenameSuffixes(String fullName) {
        int poz = fullName.lastIndexOf(".");
        if (poz == -1) return "";
        String fileSuffixes =  fullName.substring(poz);
        Log.d("FileSuffixes", fileSuffixes);
        return fileSuffixes;

    }

    public String retrieveFilenameWithoutSuffixes(String fullName){
        // A name made only of hyphens splits into an empty array, which the length check below
        // guards against by keeping the full name.
        String temp[] = fullName.split("-");
        String fileNameTemp = fullName;
        if (temp.length >= 1){
            fileNameTemp = temp[temp.length - 1];
        }

        int poz =  fileNameTemp.lastIndexOf(".");
        // A last segment without a dot has no extension to cut, so "unknown" is returned instead
        // of a partial name.
        if (poz == -1) return adapterContext.getString(R.string.unknown);
        String filename_temp = fileNameTemp.substring(0,poz);
        return filename_temp;
    }
}
