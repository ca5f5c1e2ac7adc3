/*
 * Holds the state of one print job: its folder, title, data file path, the image and thumbnail
 * path lists, the print options and a ratio. The class only stores and returns values; no field is
 * checked or derived. PrintJobStorage fills it when a job is created or reloaded from disk, and
 * PrintJobRegistry tells jobs apart by their title.
 */
package eu.dradelio.mfp1.ui.components;

import java.util.ArrayList;

public class PrintJob2 {

    /**
     * 印刷ジョブを管理しているフォルダ
     */
    private String jobFolder = null;

    /**
     * 印刷ジョブを示すタイトル．
     */
    private String title = null;

    /**
     * 印刷ジョブに関するデータファイルのパス ．
     */
    private String dataFilePath = null;

    /**
     * 印刷する元画像のパス
     */
    private ArrayList<String> images = null;

    /**
     * 元画像のサムネイル画像のパス
     */
    private ArrayList<String> thumbnails = null;

    /**
     * 印刷設定
     */
    private JobOptions settings = null;

    /**
     * 画像の比率
     */
    private float ratio = 0;

    public String getJobFolder() {
        return jobFolder;
    }

    public void setRatio(float ratio) {
        this.ratio = ratio;
    }

    public void setSettings(JobOptions settings) {
        this.settings = settings;
    }

    public void setJobFolder(String jobFolder) {
        this.jobFolder = jobFolder;
    }

    /**
     * Keeps the caller's list object itself, so later changes to that list show through getImages.
     */
    public void setImages(ArrayList<String> images) {
        this.images = images;
    }

    public String getTitle() {
        return title;
    }

    public void setThumbnails(ArrayList<String> thumbnails) {
        this.thumbnails = thumbnails;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDataFilePath() {
        return dataFilePath;
    }

    public void setDataFilePath(String dataFilePath) {
        this.dataFilePath = dataFilePath;
    }

    public ArrayList<String> getImages() {
        return images;
    }

    public ArrayList<String> getThumbnails() {
        return thumbnails;
    }

    public JobOptions getSettings() {
        return settings;
    }

    /**
     * Stays 0 until setRatio is called; neither createPrintJob nor loadPrintJobs sets it.
     */
    public float getRatio() {
        return ratio;
    }
}
