/*
 * Keeps the in-memory list of print jobs as a lazily built singleton. The first getInstance call
 * creates the instance and fills the list from PrintJobStorage.loadPrintJobs, using the main
 * activity as context. Jobs are matched by title, so addOrUpdate replaces an entry with an equal
 * title instead of adding a second one. Changes made here are not written back to storage by this
 * class.
 */
package eu.dradelio.mfp1.ui.components;

import java.util.ArrayList;

/**
 * 印刷ジョブのリスト
 *
 */
public class PrintJobRegistry {
    public static PrintJobRegistry instance;
    ArrayList<PrintJob2> jobs;

    /**
     * There is no synchronization, and assigning the public instance field directly would skip
     * load.
     */
    static PrintJobRegistry getInstance(){
        if(instance == null){
            instance = new PrintJobRegistry();
            instance.load();
        }
        return instance;
    }

    private void load(){
        jobs = new ArrayList<PrintJob2>();
        jobs = PrintJobStorage.loadPrintJobs(AppState.getMainActivity());
    }

    /**
     * 指定場所の印刷ジョブを削除する．
     */
    public void removeAt(int position){
        if(position < jobs.size()){
            jobs.remove(position);
        }
    }

    /**
     * 印刷ジョブをレジストリに追加する.<br />
     * 既にジョブが存在する場合は上書きする．
     */
    public void addOrUpdate(PrintJob2 job){
        int index = indexOfJob(job);
        if(index == -1){
            jobs.add(job);
        }
        else{
            jobs.set(index, job);
        }
    }

    public int size(){
        if(jobs == null) return 0;
        return jobs.size();
    }

    /**
     * Compares titles with equals, so the given job must have a non-null title or a
     * NullPointerException is thrown. The first match wins, and -1 means no match.
     */
    public int indexOfJob(PrintJob2 job){
        for(int i=0;i<jobs.size();i++){
            if(job.getTitle().equals( jobs.get(i).getTitle())) return i;
        }
        return -1;
    }

    /**
     *
     * @return 位置が範囲外の場合は，null．
     */
    public PrintJob2 getJob(int index){
        if(index < jobs.size()) {
            return jobs.get(index);
        }
        return null;
    }

    public ArrayList<PrintJob2> getJobs(){
        return jobs;
    }

}
