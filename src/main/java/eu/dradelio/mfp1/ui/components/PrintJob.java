/*
 * Keeps a print queue moving one job at a time. Images become jobs on a worker thread, and each
 * head job is first built into a data file and then streamed over TCP to the printer. processQueue
 * starts the work: with no task running, it starts CreateTask when the head job has no data file
 * and SendTask when it has one, and the sending and creating flags stop a second task from
 * starting. Each task's onPostExecute clears its flag, so repeated processQueue calls work through
 * the whole queue. Progress runs from 0 to 50 while building and from 50 to 100 while sending; it
 * is stored on the head job and reported through Listener. A shared canceled flag lets cancel stop
 * whichever task is running, and each task clears it when it ends.
 */
package eu.dradelio.mfp1.ui.components;

import android.os.AsyncTask;
import android.os.Handler;

import eu.dradelio.mfp1.core.DetailSettings;
import eu.dradelio.mfp1.core.PrintSettings;
import eu.dradelio.mfp1.core.SettingsManager;
import eu.dradelio.mfp1.npa.NpaCommand;
import eu.dradelio.mfp1.npa.PrintJobBuilder;
import eu.dradelio.mfp1.npa.WifiNetwork;
import eu.dradelio.mfp1.ui.MainActivity;
import eu.dradelio.mfp1.ui.fragments.BaseFragment.Log2;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class PrintJob {
    /**
     * Set by getInstance on its first call. The constructor is public, so other instances can
     * still be made, and each one gets its collaborators through init.
     */
    public static PrintJob instance;
    private final String tag = "PrintJob";

    private PrintJobRegistry queue;
    private WifiNetwork wifiNetwork = null;
    private SendTask sendTask = null;
    private CreateTask createTask = null;
    private boolean taskWaiting;
    /**
     * While true, processQueue starts nothing. Only enableJobAddedWait and disableJobAddedWait
     * change it.
     */
    private boolean jobAddedWaiting;
    /**
     * True from the moment processQueue launches a SendTask until that task's onPostExecute has
     * removed the head job. Together with creating, it keeps at most one task running.
     */
    private boolean sending;
    private boolean creating;
    /**
     * Cleared when an AddTask begins and set when its addTasks call finishes. processQueue
     * therefore fires onQueueEmpty once after a completed add, and not while jobs are still being
     * queued.
     */
    private boolean addPending;
    /**
     * The background loops check this between steps and chunks, so a cancel takes effect at the
     * next check rather than at once. Each task clears it again before it ends.
     */
    private boolean canceled;
    /**
     * Options of the job that SendTask most recently picked up; getReadyPrinter returns them.
     */
    JobOptions settings;

    private FiveStarVoteManager statusDisplay = null;
    private AlertTrayDoorManager notification = null;

    public interface Listener {
        void onQueueChanged();
        void onProgress();
        void onQueueEmpty();
    }
    public Listener listener = null;

    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static PrintJob getInstance() {
        if (instance == null)
            instance = new PrintJob();
        return instance;

    }

    public PrintJob() {
        init();
    }

    /**
     * Image index and image count of the job CreateTask is building. The divider's cancel callback
     * reads them to scale progress across the pages.
     */
    int pageIndex = 0;
    int pageCount = 0;
    /**
     * Throttle for onProgress: false for 200 ms after each report, so faster updates change the
     * job ratio but notify nobody.
     */
    private boolean progressReady = true;
    /**
     * Stores progress on the head job under the queue lock, so the ratio is always written, even
     * when the listener call is skipped. Example: calls at 52, 53 and 54 within 200 ms leave the
     * ratio at 54, but onProgress fires only for the call at 52.
     */
    private void updateProgress(float progress) {
        PrintJob2 job = null;
        if (queue != null) {
            synchronized (queue) {
                job = queue.getJob(0);
                if (job != null) {
                    job.setRatio(progress);
                }
            }
        }
        if (job != null && progressReady) {
            // Both callers are onProgressUpdate methods, which run on the main thread, so this
            // Handler posts the reset to the main looper.
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    progressReady = true;
                }
            }, 200);
            progressReady = false;
            if (listener != null) {
                listener.onProgress();
            }
        }
    }
    /**
     * Looks up the shared queue, the network helper and the two notification managers. SendTask
     * fetches the managers again before each send.
     */
    private void init() {
        queue = PrintJobRegistry.getInstance();
        wifiNetwork = WifiNetwork.getInstance(AppState.getMainActivity());
        statusDisplay = FiveStarVoteManager.getInstance();
        notification = AlertTrayDoorManager.getInstance();
    }

    /**
     * 印刷をキャンセルします
     *
     * @param num キャンセル対象ジョブ（0=実行中ジョブをキャンセル）
     */
    public void cancel(int num) {
        Log2.debug(tag, "call canceled() num:" + num);

        boolean removeJob = false;
        // Cancelling the running job does not remove it here. The running task sees canceled,
        // stops, and onPostExecute removes the head job. If no task is running, the flag stays set
        // until the next task started for the head job drops it at its first check, or until
        // processQueue finds the queue empty.
        if (num == 0) {
            canceled = true;
            if (sending) {
                if (sendTask != null) {
                    // Closing the socket makes a blocked write in SendTask fail with an
                    // IOException, so the send ends even when it is stuck waiting on the printer.
                    sendTask.closeSocket();
                }
            }

            if (statusDisplay != null) {
                statusDisplay.notifyPrintEnd3(false);
            }
            if (notification != null) {
                notification.notifyPrintEnd2();
            }
        } else {
            // Any other index removes a waiting job directly. Index 0 is removed only by the
            // tasks' onPostExecute.
            removeJob = true;
        }

        if (queue != null && removeJob == true) {
            synchronized (queue) {
                queue.removeAt(num);
            }
            if (listener != null) {
                listener.onQueueChanged();
            }
        }
    }
    public void setListener(Listener l) {
        listener = l;
    }

    /**
     * printJobを作成し、PrintJobRegistryに登録します
     *
     * @param images      画像ファイル一覧
     * @param settings    印刷設定
     * @param shouldCombine true = 1つのジョブで印刷， false = 1ファイル1ジョブ
     */
    public void submitJob(ArrayList<String> images, JobOptions settings, boolean shouldCombine) {
        // Jobs are queued off the caller's thread because addTasks pauses one second after each
        // job it adds.
        TaskParams params = new TaskParams(images, settings, shouldCombine);
        new AddTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
    /**
     * With no options given, addTasks reads the printer's current settings when the AddTask runs,
     * not when this method is called.
     */
    public void submitJob(ArrayList<String> images, boolean shouldCombine) {
        TaskParams params = new TaskParams(images, shouldCombine);
        new AddTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    /**
     * 印刷待ちジョブ数を取得します
     */
    public int getJobCount() {
        return queue.size();
    }

    /**
     * Clears addPending before queuing, so a processQueue call that finds the queue empty during
     * the add does not report onQueueEmpty too early.
     */
    private class AddTask extends AsyncTask<TaskParams, Void, Void> {
        private ArrayList<String> paths;
        @Override
        protected Void doInBackground(TaskParams... params) {
            addPending = false;
            TaskParams par = params[0];
            paths = new ArrayList<String>();
            for (int i=0; i<par.files.size(); i++) {
                paths.add(par.files.get(i));
            }
            // TaskParams leaves printSettings null only in the two-argument constructor, which
            // selects the overload that reads the current printer settings.
            if (par.printSettings != null) {
                addTasks(paths, par.printSettings, par.combined);
            }
            else {
                addTasks(paths, par.combined);
            }
            return null;
        }
    }
    /**
     * Copies the caller's file list, so later changes to that list do not affect the add that was
     * requested.
     */
    private class TaskParams {
        public ArrayList<String> files;
        public JobOptions printSettings;
        public boolean combined;

        public TaskParams(ArrayList<String> ar,
                          JobOptions ps, boolean c) {
            files = new ArrayList<String>(ar);
            printSettings = new JobOptions(ps);
            combined = c;
        }
        public TaskParams(ArrayList<String> ar,
                          boolean c) {
            files = new ArrayList<String>(ar);
            printSettings = null;
            combined = c;
        }
    }

    /**
     * With combine, all images go into one job. Without it, each image gets its own job. Example:
     * three images with combine give one three-page job; without it they give three one-page jobs,
     * queued about one second apart.
     */
    public void addTasks(final ArrayList<String> images, JobOptions settings, boolean combine) {
        Log2.debug(tag, "--- exec job Add Task ---");

        // 連結印刷を行う場合
        if (combine) {
            ArrayList<String> data = new ArrayList<String>();
            for (int i = 0; i < images.size(); i++) {
                data.add(images.get(i));
            }
            PrintJob2 job = PrintJobStorage.createPrintJob(data, settings);
            // The registry is shared with processQueue, cancel and the tasks, so every change to
            // it is made under its own lock.
            synchronized (queue) {
                queue.addOrUpdate(job);
            }
            // When reached through submitJob, this runs on the AddTask worker thread, so this
            // onQueueChanged call arrives off the main thread.
            if (listener != null) {
                listener.onQueueChanged();
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // 単体印刷の場合
        else {
            for (int loop = 0; loop < images.size(); loop++) {
                ArrayList<String> data = new ArrayList<String>();
                data.add(images.get(loop));
                PrintJob2 job = PrintJobStorage.createPrintJob(data, settings);
                synchronized (queue) {
                    queue.addOrUpdate(job);
                }
                if (listener != null) {
                    listener.onQueueChanged();
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }
        // Marks the batch complete, which allows the next processQueue call that finds the queue
        // empty to fire onQueueEmpty.
        addPending = true;
        Log2.debug(tag, "--- end job Add Task ---");
    }

    public void addTasks(final ArrayList<String> images, boolean combine) {
        Log2.debug(tag, "--- exec job Add Task ---");

        //プリンターの現在設定を取得
        SettingsManager sm = SettingsManager.getInstance();
        // Settings are read once, so every job in this batch gets the same colour, paper, quality,
        // density and scale.
        DetailSettings setting = sm.getCurrentSetting();

        JobOptions js = new JobOptions(setting.getColorMode(), setting.getPaperSize(),
                    setting.getQuality(), setting.getDensity(), setting.getScale(), 0, 0);

        addTasks(images, js, combine);
    }

    public PrintJobRegistry getQueue() {
        return queue;
    }

    /**
     * 実行待ちの印刷ジョブを実行します
     */
    public void processQueue() {
        // Does nothing while either waiting flag is set, even if jobs are queued.
        if (taskWaiting) {
            Log2.debug(tag, "--- Task waiting... ---");
        }
        else if (jobAddedWaiting) {
            Log2.debug(tag, "--- job Added waiting ---");
        }
        else if (queue.size() > 0 && !sending && !creating) {
            PrintJob2 job = queue.getJob(0);

            // A data file on disk means CreateTask has already built this job, so it can be sent.
            // A missing file means it must be built first.
            boolean fileExists = (job.getDataFilePath() != null && new File(job.getDataFilePath()).exists());

            if (fileExists) {
                Log2.debug(tag, "--- exec SendTask ---");
                sending = true;
                PrintJob2[] j = {job};
                sendTask = new SendTask();
                sendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, j);
            }
            else {
                Log2.debug(tag, "--- exec CreateTask ---");
                creating = true;
                PrintJob2[] j = {job};
                createTask = new CreateTask();
                createTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, j);
            }

        }
        else if (queue.size() <= 0) {
            Log2.debug(tag, "--- No event ---");
            sending = false;
            creating = false;
            if (addPending) {
                if (listener != null) {
                    listener.onQueueEmpty();
                }
                addPending = false;
            }
            canceled = false;
        }
        else {
            Log2.debug(tag, "--- loop wait enable ---");
            Log2.debug(tag, "      Send : " + (sending ? "true" : "false") + ", Create : " + (creating ? "true" : "false"));
        }
    }

    /**
     * Streams the head job's data file to the printer at the IP and port taken from the main
     * activity. Every return path leads to onPostExecute, which removes the job.
     */
    private class SendTask extends AsyncTask<PrintJob2, Long, Void> {
        private Socket socket = null;
        private BufferedOutputStream sout = null;

        @Override
        protected Void doInBackground(PrintJob2... params) {
            MainActivity activity = AppState.getMainActivity();

            String ip = null;
            int port = 0;
            if (activity != null) {
                ip = activity.getPrinterIp();
                port = activity.getPrinterPort();
            }

            // Without a usable printer address, the job is given up. onPostExecute still removes
            // it, so a bad address does not block the rest of the queue.
            if (ip == null) {
                Log2.error(tag, "Send IP is Null");
                canceled = false;
                return null;
            } else if (ip.equals("0.0.0.0")) {
                Log2.error(tag, "Send IP is None(0.0.0.0)");
                canceled = false;
                return null;
            }

            PrintJob2 job = params[0];
            if (job == null) {
                Log2.error(tag, "job(params[0]) is Null");
                canceled = false;
                return null;
            }

            // Stored before the cancel check, so getReadyPrinter reports the options of the job
            // now being sent.
            settings = job.getSettings();

            // Catches a cancel(0) made after the job was built but before this send started.
            if(canceled) {
                Log2.debug(tag, "sendTask: canceled step1");
                canceled = false;
                return null;
            }

            FileInputStream fin = null;
            BufferedInputStream bin = null;

            try {
                File data = new File(job.getDataFilePath());
                if (!data.exists()) {
                    Log2.error(tag, "Send File is not Found");
                    canceled = false;
                    return null;
                }

                fin = new FileInputStream(data);
                bin = new BufferedInputStream(fin);
                InetAddress printerAddress = InetAddress.getByName(ip);
                int bytesRead;
                long send;
                // The file length is the 100 percent mark for the send progress.
                long total = data.length();
                byte[] writeBuf = new byte[1024];

                if (wifiNetwork == null) {
                    Log2.debug(tag, "#### (re) get instance of WifiNetwork");
                    wifiNetwork = WifiNetwork.getInstance(AppState.getMainActivity());
                }
                InetAddress hostAddress = wifiNetwork.getInetAddress();
                // Binds the local end to the Wi-Fi interface address, so the connection goes out
                // over that network. Local port 0 lets the system pick a free port.
                socket = new Socket(printerAddress, port, hostAddress, 0);
                socket.setKeepAlive(true);
                socket.setTcpNoDelay(true);
                sout = new BufferedOutputStream(socket.getOutputStream());

                send = 0;

                // the managers of the activity running now: a reopened app has new ones
                statusDisplay = FiveStarVoteManager.getInstance();
                notification = AlertTrayDoorManager.getInstance();
                if (statusDisplay != null) {
                    statusDisplay.notifyPrintStart3();
                }
                if (notification != null) {
                    notification.notifyPrintStart2();
                }

                // ファイルの送信
                if(canceled) {
                    Log2.debug(tag, "sendTask: canceled step2");
                    // Cancel check after the socket is open and the start has been announced, but
                    // before any byte is sent.
                    if (sout != null) {
                        sout.close();
                    }
                    if (socket != null) {
                        socket.close();
                    }

                    bin.close();
                    fin.close();
                    canceled = false;
                    return null;
                }

                boolean checkWhile = true;
                // Sends in 1024-byte chunks and reports progress after each write, checking
                // canceled between chunks.
                while (checkWhile) {
                    bytesRead = bin.read(writeBuf, 0, writeBuf.length);
                    if (bytesRead <= 0) {
                        Log2.debug(tag, "Sending End : " + send);
                        break;
                    }
                    Log2.debug(tag, "Sending Data : " + bytesRead + " / " + send );
                    send += bytesRead;

                    sout.write(writeBuf, 0, bytesRead);
                    // Publishes the running byte count with the total, and onProgressUpdate maps
                    // them into the upper half of the bar.
                    publishProgress(send, total);

                    if (canceled) {
                        Log2.debug(tag, "sendTask: canceled step3");
                        if (isCancelled()) {
                            if (statusDisplay != null) {
                                statusDisplay.notifyPrintEnd3(false);
                            }
                            if (notification != null) {
                                notification.notifyPrintEnd2();
                            }
                        }
                        checkWhile = false;
                        break;
                    }
                }
                // The buffered stream may still hold the last chunk, so it is flushed before the
                // finally block closes it. This also happens after a cancel break.
                sout.flush();

            } catch (FileNotFoundException e) {
                Log2.error("SendTask", "FileNotFoundException");
            } catch (IOException e) {
                Log2.error("SendTask", "IOException");
            }
            catch (NullPointerException e) {
                Log2.error("SendTask", "NullPointerException");
                e.printStackTrace();
            }
            finally {
                // Closes the socket and both file streams on every path. A close that fails is
                // ignored so the rest still get closed.
                try {
                    if (sout != null) {
                        sout.close();
                    }
                    if (socket != null) {
                        socket.close();
                    }
                    if (bin != null) {
                        bin.close();
                    }
                    if (fin != null) {
                        fin.close();
                    }
                }
                catch (IOException e) {
                }
            }

            // Clears the cancel request and forgets the socket, so a later closeSocket call does
            // not touch a socket that is already finished.
            canceled = false;
            sout = null;
            socket = null;

            return null;
        }

        /**
         * ソケットを強制的にクローズします
         * （送信中のファイルストリームを中断するため）
         */
        public void closeSocket() {
            // Called from cancel on the main thread while doInBackground may be blocked in a
            // write.
            if (socket != null) {
                try {
                    socket.close();
                }
                catch (IOException e) {
                }
            }
        }

        /**
         * Runs after every send attempt, including early returns and caught exceptions, so the
         * head job is removed whether or not it reached the printer. sending is cleared only
         * here, after the removal, so processQueue cannot start the same job again in between.
         */
        @Override
        protected void onPostExecute(Void result) {
            synchronized (queue) {
                queue.removeAt(0);
            }
            sending = false;
            sendTask = null;

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (listener != null) {
                listener.onQueueChanged();
            }
        }

        @Override
        protected void onProgressUpdate(Long... val) {
            // Skips updates where the sent count exceeds the total, such as when the file grew
            // after its length was read.
            if (val[1] >= val[0]) {
                // Example: 512 of 1024 bytes sent gives 50 + 50 * 0.5 = 75.
                updateProgress(50 + 50 * (float) val[0] / (float) val[1]);
            }
        }
    }

    /**
     * Builds the head job's data file. It writes a fixed sequence of builder sections and split
     * JPEG blocks to job.getDataFilePath(), and the existence of that file is what later tells
     * processQueue to send the job.
     */
    private class CreateTask extends AsyncTask<PrintJob2, Float, Void> {

        @Override
        protected Void doInBackground(PrintJob2... params) {
            MainActivity activity = AppState.getMainActivity();
            NpaCommand npa = NpaCommand.getInstance();

            // The NPA commands go out only when the NPA task is already running. Building goes
            // ahead either way.
            if (activity != null && npa != null && npa.isRunning()) {
                String ip = activity.getPrinterIp();
                npa.queueCommand(90, ip);
                npa.queueCommand(17, ip);
            }
            else {
                Log2.debug(tag, "NPA task is not running -> Not need send NPA command.");
            }
            PrintJob2 job = params[0];

            job.getJobFolder();
            JobOptions printSettings = job.getSettings();
            MainActivity.Printer printer = MainActivity.getPrinter(MainActivity.getSelectedPrinterIndex());
            int model;
            // Without a selected printer, model 1 is used for the quality code lookup.
            if (printer != null) {
                model = printer.getPrinterIndexInfo();

            } else {
                Log2.warning("PrintJob","Could not get the printerList." );
                model = 1;
            }
            PrintSettings pSettings = PrintSettings.getInstance();
            ArrayList<String> qual_codes = pSettings.qualityCodesForModel(model);
            int quality = printSettings.getQuality();
            int max_bytes;
            // The quality index picks this model's code. DRAFT caps the divider at 1958400 bytes,
            // half of the 3916800 used for every other code.
            if (qual_codes.get(quality).equals("DRAFT")) {
                max_bytes = 1958400;
            } else {
                max_bytes = 3916800;
            }
            JpegDivider jpegDivider = null;
            OutputStream outputStream = null;
            InputStream ins = null;

            try {
                File outFile = new File(job.getDataFilePath());
                // Any earlier build output is removed before the new stream opens, so the file
                // holds only this build.
                if (outFile.exists()) {
                    outFile.delete();
                }
                outputStream = new FileOutputStream(outFile);

                // JPEG画像情報読込＆分割
                jpegDivider = new JpegDivider();
                jpegDivider.setCancelCallback(new JpegDivider.CancelCallback() {
                    @Override
                    public boolean shouldCancel(int page, int total) {
                        // Spreads page progress over 0 to 50. Example: two images, second image
                        // (pageIndex 1), first of four blocks: (0.25 + 1) * 50 / 2 = 31.25.
                        float progress = ((float)(page+1) / (float)total + pageIndex) * 50 / pageCount;
                        publishProgress(progress);
                        // Returning canceled lets the divider stop in the middle of an image.
                        return canceled;
                    }
                });
                jpegDivider.setMaxBytes(max_bytes);
                jpegDivider.setPrinterInfo(printSettings);

                // A cancel before anything is written keeps canceled set, so onPostExecute drops
                // the job.
                if(canceled) {
                    Log2.debug(tag, "createTask: canceled step1");
                    return null;
                }

                PrintJobBuilder builder = new PrintJobBuilder(AppState.getMainActivity());
                // The builder gets the options and the first image before any section is requested
                // from it.
                builder.a(printSettings);
                builder.a(job.getImages().get(0));
                pageIndex = 0;
                pageCount = job.getImages().size();

                boolean isFinish = true;
                int divCount = 0;
                int seq = 0;
                int divCheck = 0;
                // seq walks the file layout in order: 0 and 1 header sections, 2 optional leading
                // extra page, 3 to 6 once per image (divide, then a block header and block file
                // for each piece, then a page end), 7 optional trailing extra page, 8 and 9
                // closing sections. Each step either sets ins to bytes to copy or leaves it null
                // to write nothing.
                while (isFinish) {
                    Log2.debug(tag, "Divide Seq : " + seq);
                    switch (seq) {
                        case 0:
                            ins = new ByteArrayInputStream(builder.a().getBytes());
                            seq++;
                            break;
                        case 1:
                            ins = new ByteArrayInputStream(builder.c());
                            pageIndex = 0;
                            seq++;
                            break;
                        // Example: page order 0, duplex on, three images. The count is above 1 and
                        // odd, so the extra page goes first. With two images, or with one, nothing
                        // is added.
                        case 2:
                            // 奇数ページの両面印刷では白紙ページを先頭に追加
                            if (printSettings.getPageOrder() == 0) {
                                if (printSettings.getDuplexMode() != 0) {
                                    if (!(job.getImages().size() <= 1 || job.getImages().size() % 2 == 0)) {
                                        ins = new ByteArrayInputStream(builder.buildTrailerBytes());
                                        seq++;
                                        break;
                                    }
                                }
                            }
                            ins = null;
                            seq++;
                            break;
                        // Splits the current image into blocks sized by max_bytes, then writes the
                        // page header that the builder makes from the divider.
                        case 3:
                            if (jpegDivider.divide(job.getImages().get(pageIndex), pageIndex) == 0) {
                                // A zero result ends the build early. The partial file is removed
                                // and the head job is dropped.
                                outputStream.close();
                                outFile.delete();
                                canceled = true;
                                return null;
                            }
                            divCount = jpegDivider.getPageCount();
                            Log2.debug(tag, "Divide num : " + divCount);
                            builder.a(jpegDivider);
                            ins = new ByteArrayInputStream(builder.d());
                            seq++;
                            break;
                        // Header for block divCheck, followed in step 5 by that block's file from
                        // the divider.
                        case 4:
                            ins = new ByteArrayInputStream(builder.a(divCheck));
                            seq++;
                            break;
                        case 5:
                            File data = null;
                            String path = jpegDivider.getPath(divCheck);
                            if (path != null) {
                                data = new File(path);
                                ins = new FileInputStream(data);
                            } else {
                                Log2.debug(tag, "Block File false");
                                ins = null;
                            }
                            Log2.debug(tag, "block check : " + divCheck + ", " + divCount);
                            divCheck++;
                            // Example: divCount 3 runs steps 4,5,4,5,4,5 and then moves to step 6
                            // with divCheck reset to 0 for the next image.
                            if (divCheck < divCount) {
                                seq = 4;
                                break;
                            }
                            seq++;
                            divCheck = 0;
                            break;
                        // Ends the page and goes back to step 3 while images remain. Example: with
                        // three images, steps 3 to 6 run three times.
                        case 6:
                            ins = new ByteArrayInputStream(builder.e());
                            pageIndex++;
                            if (pageIndex < job.getImages().size()) {
                                Log2.debug("Divide", "Next Page (" + pageIndex + "/" + job.getImages().size() + ")");
                                seq = 3;
                                break;
                            }
                            seq++;
                            break;
                        // Same odd-count rule as step 2, but applied when page order is not 0, so
                        // the extra page goes at the end.
                        case 7:
                            // 奇数ページの両面印刷では白紙ページを末尾に追加
                            if (printSettings.getPageOrder() != 0) {
                                if (printSettings.getDuplexMode() != 0) {
                                    if (!(job.getImages().size() <= 1 || job.getImages().size() % 2 == 0)) {
                                        ins = new ByteArrayInputStream(builder.buildTrailerBytes());
                                        seq++;
                                        break;
                                    }
                                }
                            }
                            ins = null;
                            seq++;
                            break;
                        case 8:
                            ins = new ByteArrayInputStream(builder.f());
                            seq++;
                            break;
                        case 9:
                            ins = new ByteArrayInputStream(builder.b().getBytes());
                            seq++;
                            break;
                        default:
                            ins = null;
                            isFinish = false;
                            break;
                    }
                    // Copies the step's bytes in 1024-byte chunks, checking canceled after each
                    // chunk.
                    if (ins != null) {
                        byte[] byteBuffer = new byte[1024];
                        int length;
                        while (true) {
                            length = ins.read(byteBuffer, 0, byteBuffer.length);
                            if (length <= 0) {
                                break;
                            }
                            outputStream.write(byteBuffer, 0, length);

                            if (canceled) {
                                Log2.debug(tag, "createTask: canceled step2");
                                isFinish = false;
                                break;
                            }
                        }
                        // seq above 9 means the final section has just been written, so the build
                        // is done and the bar reaches its halfway point.
                        if (seq > 9) {
                            publishProgress(50f);
                            isFinish = false;
                        }
                        ins.close();

                        // A cancel leaves the partial file on disk with canceled still set, so
                        // onPostExecute drops the job.
                        if (canceled) {
                            Log2.debug(tag, "createTask: canceled step3");
                            outputStream.flush();
                            outputStream.close();
                            return null;
                        }
                    }
                }
                outputStream.flush();
                outputStream.close();

            } catch (UnknownHostException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                new File(job.getDataFilePath()).delete();
                canceled = true;
                return null;
            }
            catch (NullPointerException e) {
                Log2.error("createTask", "NullPointerException" );
                e.printStackTrace();
                new File(job.getDataFilePath()).delete();
                canceled = true;
                return null;
            }
            finally {
                // Closes whatever is still open on every path. Closing a stream that is already
                // closed is harmless, and close errors are ignored.
                if (ins != null) {
                    try {
                        ins.close();
                    } catch (IOException e2) {
                    }
                }
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e2) {
                    }
                }
            }

            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Detaches the callback so the divider no longer refers to this task.
            if (jpegDivider != null) {
                jpegDivider.setCancelCallback(null);
            }

            // Reached on normal completion and on other exceptions. Because canceled is cleared here,
            // onPostExecute keeps the job, and a later processQueue sends the file.
            canceled = false;
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Only a canceled or failed build removes the head job. Otherwise the job stays at index 0 with
            // its data file written, so the next processQueue call starts a SendTask for it.
            if(canceled) {
                canceled = false;
                synchronized (queue) {
                    queue.removeAt(0);
                }
                if (listener != null) {
                    listener.onQueueChanged();
                }
            }
            // Cleared last, after any removal, so processQueue cannot start a new task for a job
            // that is about to be dropped.
            creating = false;

            createTask = null;
        }

        @Override
        protected void onProgressUpdate(Float... val) {
            // Build progress goes straight to updateProgress, since the 0 to 50 scaling is done
            // where it is published.
            updateProgress(val[0]);
        }
    }

    /**
     * 印刷待ちタスク登録待ち（待受）を有効にします
     */
    public void enableJobAddedWait() {
        // Stops processQueue from starting work until disableJobAddedWait is called.
        jobAddedWaiting = true;
        Log2.debug(tag, "job Added : on" );
    }

    /**
     * 印刷待ちタスク登録待ち（待受）を解除します
     */
    public void disableJobAddedWait() {
        jobAddedWaiting = false;
        Log2.debug(tag, "job Added : off" );
    }

    /**
     * Returns the options of the job being sent, but only once the head job's ratio is above 50.
     * CreateTask ends at exactly 50, so this becomes non-null only after SendTask has written and
     * reported at least one chunk.
     */
    public JobOptions getReadyPrinter() {
        if (queue != null) {
            synchronized (queue) {
                if (queue.size() > 0) {
                    PrintJob2 job = queue.getJob(0);
                    if (sending && job != null && job.getRatio() > 50) {
                        return settings;
                    }
                }
            }
        }
        return null;
    }
}
