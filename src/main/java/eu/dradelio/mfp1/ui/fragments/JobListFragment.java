/*
 * Shows the shared print job queue as a list and keeps it current by redrawing rows whenever the
 * queue reports a change or progress. It leaves for the screen given by backTarget when the back
 * key or back button is pressed, after an error-dialog choice, or some seconds after the queue
 * becomes empty. Queue, error-dialog and direct-timer callbacks never touch views themselves: they
 * post message codes to FragmentHandler or DirectTimerHandler, which find the fragment through
 * weak references and then redraw, show or close dialogs, or navigate. onCreateView sets up all
 * listeners and handlers. onPause detaches the queue listener and onResume reattaches it, while
 * onDestroy cancels the timer, closes dialogs and clears the listeners and row views. getView
 * records each row's holder in jobItems so those row images and click listeners can be released
 * later.
 */
package eu.dradelio.mfp1.ui.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import eu.dradelio.mfp1.R;
import eu.dradelio.mfp1.core.DirectTimer;
import eu.dradelio.mfp1.core.SettingsManager2;
import eu.dradelio.mfp1.ui.MainActivity;
import eu.dradelio.mfp1.ui.components.AppState;
import eu.dradelio.mfp1.ui.components.PrintJob;
import eu.dradelio.mfp1.ui.components.PrintJob2;
import eu.dradelio.mfp1.ui.components.PrintJobRegistry;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class JobListFragment extends BaseFragment {
	/**
	 * FragmentHandler switches on the codes 1, 3, 4 and 5. The timeout listener sends its own
	 * literal 1 to DirectTimerHandler, a separate handler, so it does not clash with
	 * MSG_CHANGE_STATE.
	 */
	private static final int MSG_CHANGE_STATE = 1;
	private static final int MSG_CLOSE_DIALOG = 3;
	private static final int MSG_UPDATE_QUEUE = 4;
	private static final int MSG_RETURN_TO_ROOT = 5;

	/**
	 * Shared direct print timer. Its timeout listener is set in onCreateView and cleared in
	 * releaseResources.
	 */
	private DirectTimer printManager;
	private View rootView = null;
	private MainActivity activity = null;
	/**
	 * Built by DirectTimerHandler on timeout and closed and nulled by dismissDialogs.
	 */
	private AlertDialog timeoutDialog = null;
	private DirectTimerHandler directTimerHandler = null;
	private FragmentHandler fragmentHandler = null;
	private AlertDialog errorDialog = null;
	/**
	 * A non-null errorDialog means this fragment's error dialog is showing. showErrorDialog builds
	 * a new one only while the field is null.
	 */
	DialogController errorDialogController = null;
	AlertDialog listDialog = null;
	LayoutInflater inflater = null;
	ViewGroup container = null;
	SettingsManager2 printSettings = null;
	PrintJob jobQueue = null;
	PrintJobRegistry jobQueueGroup = null;
	/**
	 * Backing list of the adapter, taken from the queue registry, so changes made there appear
	 * after the next refresh.
	 */
	ArrayList<PrintJob2> jobs = null;
	TextView titleView = null;
	ListView jobListView = null;
	JobListAdapter adapter = null;
	/**
	 * Set by onQueueEmpty. Other code treats a non-null timer as the sign that the queue has
	 * emptied and a return to backTarget is pending.
	 */
	Timer timer = null;
	PrintJob.Listener queueListener = null;

	/**
	 * One entry per list position; addJobItem replaces an entry rather than adding a second one
	 * for the same position.
	 */
	ArrayList<JobItem> jobItems = null;
	
	/**
	 * Read from the argument "extra_jobback", or 1 when there are no arguments, and passed to
	 * navigate on every exit from this screen.
	 */
	int backTarget;


	/**
	 * The controller may call these methods from any thread, so they only post messages and leave
	 * the dialog work to FragmentHandler.
	 */
	DialogController.ErrorListener errorCallback = new DialogController.ErrorListener() {
		/*
		 * 表示ダイアログの状態変化の通知を受けたコールバック関数
		 */
		@Override
		public void onStateChanged() {
			Message msg = Message.obtain();
			msg.what = MSG_CHANGE_STATE;
			sendMessage(msg);
		}
		
		/*
		 * Handles a button press on the error dialog.
		 */
		@Override
		public void onButtonClicked(int btnNum, int errNo) {
			Log2.debug("JobList2Fragment", "onCallback() btnNum=" + btnNum + ", errNo=" + errNo);

			// Stays null unless errNo is 1 and button 0 was pressed, so only the retry button
			// leads to BootFragment.
			Class<BootFragment> next = null;

			// Send a message.
			Message msg = Message.obtain();
			// The close message is queued before the branches, so the dialog is dismissed on the
			// handler even when the back-to-root branch returns early.
			msg.what = MSG_CLOSE_DIALOG;
			sendMessage(msg);

			// For errNo 1, button 1 restores the activity flag and status and returns without
			// navigating. Any other errNo or button falls through with next still null.
			if (errNo == 1) {
				switch (btnNum) {
				case 0: // Retry button
					startScan();
					stopScan();
					next = BootFragment.class;
					break;
				case 1: // Back to root button
					setActivityFlag(true);
					refreshStatus();
					return;
				}
			}

			// Navigate to next fragment.
			if (next != null) {
				startFragment(next, null);
			} else {
				// With no retry target, a return to root is posted only if the queue-empty timer
				// has started and listDialog is set.
				if (timer != null) {
					if (listDialog != null) {
						// Translate from job queue to root
						Message msg2 = Message.obtain();
						msg2.what = MSG_RETURN_TO_ROOT;
						sendMessage(msg2);
					}
				}
			}
		}
	};

	/*
	 * Sends the specified message to the handler.
	 *
	 * @param Message msg
	 * @return boolean
	 */
	private boolean sendMessage(Message msg) {
		// Messages are dropped until onCreateView has created the handler. The result is false in
		// both cases.
		if (fragmentHandler != null)
			fragmentHandler.sendMessage(msg);
		return false;
	}

	/*
	 * Releases dialogs.
	 *
	 * @return void
	 */
	private void dismissDialogs() {
		// The controller closes its dialog first. The fragment's own references are then nulled so
		// that showErrorDialog builds a fresh dialog next time.
		if (errorDialogController != null)
			errorDialogController.dismissDialog();

		if (errorDialog != null) {
			errorDialog.dismiss();
			errorDialog = null;
		}

		if (timeoutDialog != null) {
			timeoutDialog.dismiss();
			timeoutDialog = null;
		}

	}

	/*
	 * リソースの解放を行います.
	 *
	 */
	private void releaseResources() {
		// ダイアログ関連
		if (errorDialogController != null) {
			// Listeners on the shared singletons are cleared so that those objects stop calling
			// into a destroyed fragment.
			errorDialogController.setListener(null);
			errorDialogController = null;
		}
		if (jobQueue != null) {
			jobQueue.setListener(null);
		}
		if (printManager != null) {
			printManager.setListener(null);
		}
		if (jobListView != null) {
			jobListView.setAdapter(null);
			jobListView = null;
		}

		// Job Item関連
		if (jobItems != null) {
			// Releases the images and the cancel listener of each recorded row before the list
			// reference is dropped.
			isPaused();
			jobItems = null;
		}
	}

	/*
	 * Shows an error dialog.
	 *
	 * @return void
	 */
	private void showErrorDialog() {
		Log2.debug("JobList2Fragment", "showErrorFragmentDialog() called.");

		// Uses the inflater and container saved in onCreateView, so it must not run before that
		// method. A repeated request while a dialog is up is only logged.
		if (errorDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			View dialogLayout = inflater.inflate(
					R.layout.fragment_error, container, false);
			// The controller fills its views into the inflated error layout and is then given the
			// built dialog to show.
			View v = errorDialogController.bindViews(dialogLayout);
			builder.setView(v);
			errorDialog = builder.create();

			errorDialogController.showDialog(errorDialog);
		} else {
			Log2.debug("JobList2Fragment",
					"This dialog is already displayed.");
		}
	}


	/*
	 * プリントジョブ一覧画面のレイアウトを生成、イベントリスナ等を設定します.
	 *
	 * @param inflater
	 * @param container
	 * @param savedInstanceState
	 * @return View 生成したレイアウトを返します.
	 */
	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		Log2.debug("JobList2Fragment", "onCreateView called.");

		this.activity = getMainActivity();
		this.printSettings = SettingsManager2.getInstance();
		this.inflater = inflater;
		this.container = container;

		this.errorDialogController = DialogController.getInstance();
		this.errorDialogController.setListener(errorCallback);
		this.errorDialog = null;

		this.rootView = inflater.inflate(
				R.layout.fragment_joblist, container, false);
		this.titleView = (TextView) this.rootView.findViewById(R.id.tv_printjob_title);
		this.jobListView = (ListView) this.rootView.findViewById(R.id.lv_joblist);

		// Without arguments the back target is 1.
		Bundle bundle = getArguments();
		if (bundle != null)
			backTarget = bundle.getInt("extra_jobback");
		else
			backTarget = 1;

		this.timer = null;
		// When the queue has no registry, an empty list backs the adapter and the list shows no
		// rows.
		this.jobQueue = PrintJob.getInstance();
		this.jobQueueGroup = this.jobQueue.getQueue();
		if (this.jobQueueGroup != null)
			this.jobs = this.jobQueueGroup.getJobs();
		else
			this.jobs = new ArrayList<PrintJob2>();
		this.adapter = new JobListAdapter(this.activity, R.layout.printjoblistview, this.jobs);
		this.jobListView.setAdapter(this.adapter);

		// The listener is also kept in queueListener so onResume can reattach it after onPause has
		// cleared it from the queue.
		this.jobQueue.setListener(this.queueListener = new PrintJob.Listener() {
			@Override
			public void onQueueChanged() {
				// Update view.
				Message msg = Message.obtain();
				// Both a queue change and progress only ask for a redraw of the list.
				msg.what = MSG_UPDATE_QUEUE;
				sendMessage(msg);
			}

			@Override
			public void onProgress() {
				// Update view.
				Message msg = Message.obtain();
				msg.what = MSG_UPDATE_QUEUE;
				sendMessage(msg);
			}

			/*
			 * Process to occur when an queue has all empty.
			 *
			 * @return void
			 */
			@Override
			public void onQueueEmpty() {
				// Each empty notification cancels any earlier countdown and starts a new 4000 ms
				// one, so only the latest one can fire.
				if (timer != null)
					timer.cancel();
				Timer start = new Timer();
				timer = start;
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						// The navigation is skipped while an error dialog is showing. Once that
						// dialog closes with the timer set, the MSG_CHANGE_STATE handling posts
						// the return instead.
						if(errorDialog == null) {
							// Transition return fragment.(ex.Root)
							Message msg = Message.obtain();
							msg.what = MSG_RETURN_TO_ROOT;
							sendMessage(msg);
						} else {
							Log2.debug("JobList2Fragment", "Alert dialog is showing. <Ignore transition>");
						}
					}
				}, 4000);
			}
		});

		// Handling for the back to Root button.
		TextView backButton = (TextView) this.rootView.findViewById(R.id.tv_backbtn);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Cancels a pending auto-return so that the navigation happens only once.
				if (timer != null)
					timer.cancel();
				navigate(null, backTarget);
			}
		});

		// Handlers for fragment messages and the direct print timer.
		this.fragmentHandler = new FragmentHandler(this.activity, this);
		this.printManager = DirectTimer.getInstance();
		this.printManager.setListener(new DirectTimer.TimeoutListener() {
			// Process as the timer has become the upper limit.
			@Override public void onTimeout() {
				// Message
				Message msg = Message.obtain();
				// 1 is the code DirectTimerHandler checks. It goes to that handler, not to
				// fragmentHandler.
				msg.what = 1;
				directTimerHandler.sendMessage(msg);
			}
		});
		this.directTimerHandler = new DirectTimerHandler(this.activity, this);


		// Handling to press the back key.
		this.rootView.setFocusableInTouchMode(true);
		this.rootView.requestFocus();
		this.rootView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only ACTION_DOWN is acted on, so the key-up of the same press does not navigate
				// a second time. Returning true consumes the back key.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						Log2.debug("JobList2Fragment", "BackKey Event 2");
						if (timer != null)
							timer.cancel();
						navigate(null, backTarget);
						return true;
					}
				}
				return false;
			}
		});

		AppState.setTouchActive(true);

		return this.rootView;
	}
	
	/*
	 * Add a job item. 
	 *
	 * @param JobItem
	 * @return void
	 */
	public void addJobItem(JobItem item) {
		// Example: if rows 0, 1 and 2 are drawn and row 1 is drawn again, the list still holds
		// three entries, and the entry for position 1 holds the new holder.
		if (jobItems == null){
			jobItems = new ArrayList<JobItem>();
		} else {
			for (int i = 0; i < jobItems.size(); i++) {
				if (jobItems.get(i).position == item.position) {
					jobItems.set(i, item);
					return;
				}
			}
		}
		jobItems.add(item);
	}

	/*
	 * Releases the views held by the job items.
	 *
	 * @return void
	 */
	public void isPaused(){
		// フラグメント内の要素数分繰り返す.
		if (jobItems != null) {
			// For each holder, clears the thumbnail and cancel-button drawables, drawing caches
			// and click listener and nulls those fields, then empties the list. getView looks the
			// views up again on every bind, so reused rows recover.
			for (int i = 0; i < jobItems.size(); i++) {
				if (jobItems.get(i) != null) {
					JobViewHolder holder = jobItems.get(i).holder;
					if(holder != null){
						if (holder.thumbnail != null) {
							// ImageViewからDrawableを解放.
							holder.thumbnail.setImageDrawable(null);
							holder.thumbnail.destroyDrawingCache();
							holder.thumbnail = null;
						}
					}
					if(holder != null){
						if (holder.cancelButton != null) {
							// ImageViewからDrawableを解放.
							holder.cancelButton.setImageDrawable(null);
							// ImageViewのキャッシュを破棄.
							holder.cancelButton.destroyDrawingCache();
							holder.cancelButton.setOnClickListener(null);
							holder.cancelButton = null;
						}
					}
				}
			}
			jobItems.clear();
		}
	}

	/*
	 * Processing to be performed when the resuming.
	 *
	 * @return void
	 */
	@Override public void onResume() {
		super.onResume();

		Log2.debug("JobList2Fragment", "onResume called");

		// アクティビティ更新.
		if (getMainActivity() != null)
			this.activity = getMainActivity();

		// onPause nulls jobQueue, so this branch reattaches the saved listener. On the first
		// resume after onCreateView, jobQueue is already set and nothing happens here.
		if (this.jobQueue == null && this.queueListener != null) {
			this.jobQueue = PrintJob.getInstance();
			this.jobQueue.setListener(this.queueListener);
		}
	}

	/*
	 * Processing to be performed when suspending.
	 *
	 * @return void
	 */
	@Override public void onPause() {
		super.onPause();

		Log2.debug("JobList2Fragment", "onPause called");

		dismissDialogs();

		if (this.jobQueue != null) {
			// The progress bar stays on while jobs remain and goes off when the queue is empty or
			// absent.
			if (this.jobQueue.getJobCount() == 0)
				setProgressBar(false);
			else
				setProgressBar(true);
			// Detaching the listener and nulling the field is the state that onResume checks for.
			this.jobQueue.setListener(null);
			this.jobQueue = null;
		} else {
			setProgressBar(false);
		}
	}

	/*
	 * Processing to be performed when the erasing.
	 *
	 * @return void
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		Log2.debug("JobList2Fragment", "onDestroy called");

		// Cancelling the timer stops it from posting a return-to-root message after the fragment
		// is destroyed.
		if (timer != null)
			timer.cancel();

		dismissDialogs();

		releaseResources();
	}

	/*
	 * A handler of the proper process of the job list.
	 */
	private static class FragmentHandler extends Handler {
		/**
		 * Weak references keep the handler from holding the fragment or activity alive. A message
		 * that arrives after either has been collected is ignored.
		 */
		private WeakReference<MainActivity> activityRef = null;
		private WeakReference<JobListFragment> fragmentRef = null;

		/*
		 * 構築します.
		 *
		 * @param activity
		 * @param frag
		 */
		FragmentHandler(MainActivity activity, JobListFragment frag) {
			this.activityRef = new WeakReference<MainActivity>(activity);
			this.fragmentRef = new WeakReference<JobListFragment>(frag);
		}

		/*
		 * @param msg
		 */
		@Override
		public void handleMessage(Message msg) {
			MainActivity act = activityRef.get();
			JobListFragment frag = fragmentRef.get();
			if (act == null || frag == null)
				return;

			Log2.debug("JobList2Fragment",
					"FragmentHandler.handleMessage() msg.what=" + msg.what);

			switch (msg.what) {
			// Controller state 0 closes the shown dialog and, if the queue-empty timer has
			// started, posts the return. Any other state cancels the timer, closes any current
			// dialog and rebuilds one through showErrorDialog.
			case MSG_CHANGE_STATE:
				if (frag.errorDialogController != null
						&& frag.errorDialogController.getState() == 0) {

					if (frag.errorDialog != null) {
						frag.errorDialogController.dismissDialog();
						frag.errorDialog = null;

						if (frag.timer != null) {
							// Transition processing to root.[Waiting state]
							Message msg2 = Message.obtain();
							msg2.what = MSG_RETURN_TO_ROOT;
							frag.sendMessage(msg2);
						}
					}

				} else {
					if (frag.timer != null)
						frag.timer.cancel();

					if (frag.errorDialog != null) {
						if (frag.errorDialogController != null)
							frag.errorDialogController.dismissDialog();

						frag.errorDialog = null;
					}

					if (frag.errorDialogController != null)
						frag.showErrorDialog();
				}
				break;
			case MSG_RETURN_TO_ROOT:
				if (frag.timer != null)
					frag.timer.cancel();
				frag.navigate(null, frag.backTarget);
				break;
			case MSG_CLOSE_DIALOG:
				// Each dialog close resets the selected index to 0.
				AppState.setSelectedIndex(0);
				if (frag.errorDialogController != null) {
					frag.errorDialogController.dismissDialog();
					frag.errorDialog = null;
				}
				break;
			case MSG_UPDATE_QUEUE:
				// Update for job list.
				act.runOnUiThread(new Runnable(){
					@Override public void run() {
						JobListFragment frag = fragmentRef.get();
						if (frag != null) {
							if(frag.adapter != null)
								frag.adapter.refresh(); // 再描画
						}
					}
				});
				break;
			default:
				break;
			}
		}
	}

	/*
	 * Handling that does not come out to the queue of the printer
	 */
	private static class DirectTimerHandler extends Handler {
		/**
		 * Separate handler for the direct print timeout. It acts only on code 1.
		 */
		private WeakReference<MainActivity> activityRef = null;
		private WeakReference<JobListFragment> fragmentRef = null;

		/*
		 * 構築します.
		 *
		 * @param activity
		 * @param frag
		 */
		DirectTimerHandler(MainActivity activity, JobListFragment frag) {
			this.activityRef = new WeakReference<MainActivity>(activity);
			this.fragmentRef = new WeakReference<JobListFragment>(frag);
		}

		/*
		 * タイマーの各メッセージを処理します
		 *
		 * @param msg
		 */
		@Override
		public void handleMessage(Message msg) {
			MainActivity act = activityRef.get();
			JobListFragment frag = fragmentRef.get();
			if (act == null || frag == null)
				return;

			Log2.debug("JobList2Fragment", "DirectTimerHandler.handleMessage() msg.what="+msg.what);

			// Alert when the direct print timer has run out
			if (msg.what == 1) {
				// The dialog is stored so dismissDialogs can close it on pause. Its OK button
				// looks up the activity again and finishes it.
				frag.timeoutDialog = new AlertDialog.Builder(act)
				.setTitle(R.string.alert_direct_timeover_title)
				.setMessage(R.string.alert_direct_timeover_message)
				.setPositiveButton(
						act.getResources().getText(R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override public void onClick(DialogInterface dialog, int which) {
								MainActivity act = activityRef.get();
								if (act != null)
									act.finish();
							}
						}).show();
			}
		}
	}

	/*
	 * Adapter for the list view for the job queue.
	 */
	private class JobListAdapter extends ArrayAdapter<PrintJob2> {
		private int layoutResId = 0;

		/*
		 * 構築します
		 *
		 * @param context
		 * @param layoutResId
		 * @param objects
		 */
		public JobListAdapter(Context context, int layoutResId, List<PrintJob2> objects) {
			super(context, layoutResId, objects);

			this.layoutResId = layoutResId;
		}

		/*
		 * リストビューを更新する
		 *
		 * @return void
		 */
		public synchronized void refresh() {
			// synchronized, so concurrent refresh calls on this adapter run one at a time.
			this.notifyDataSetChanged();
		}

		/*
		 * Builds the row view for a job.
		 *
		 * @param position
		 * @param convertView
		 * @param parent
		 * @return View
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			JobViewHolder holder;

			// Reads from the fragment's jobs list, the same list object passed to this adapter's
			// constructor.
			PrintJob2 job = JobListFragment.this.jobs.get(position);

			// A new holder is made only when a row is inflated. A recycled row brings its holder
			// back as its tag.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(
								Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(layoutResId, null);
				holder = new JobViewHolder();
			} else {
				holder = (JobViewHolder) convertView.getTag();
			}
			holder.position = position;

			holder.thumbnail = (ImageView) convertView.findViewById(R.id.iv_jobimage);
			holder.thumbnail.setTag(job);
			holder.titleText = (TextView) convertView.findViewById(R.id.tv_jobtitle);
			holder.progressBar = (ProgressBar) convertView.findViewById(R.id.pb_printprogress);
			holder.progressText = (TextView) convertView.findViewById(R.id.tv_jobprogress);
			holder.cancelButton = (ImageView) convertView.findViewById(R.id.iv_jobcancel);
			// The holder is read from the tag of the button's parent, so the cancel button must
			// sit directly in the row root. cancelRequested blocks a second cancel of the row
			// until it is rebound, and positions beyond the job count are ignored.
			holder.cancelButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						JobViewHolder holder = (JobViewHolder) ((View)v.getParent()).getTag();
						if (holder.cancelRequested == false) {
							int pos = holder.position;
							if (JobListFragment.this.jobs.size() > pos) {
								// Cancel processing.
								holder.cancelRequested = true;
								((View)v.getParent()).setTag(holder);
								JobListFragment.this.jobQueue.cancel(pos);
							}
						}
					}
		        });

			holder.titleText.setText(job.getTitle());

			int imageCount = job.getImages().size();
			// 処理経過の表示(演出). 
			if ((position == 0) && (job.getRatio() != 0.0f)) {
				// If a cancel was requested on this row, its progress is not updated in this bind.
				if (holder.cancelRequested == false) {
					if (job.getRatio() <= 50.0f) {
						holder.progressBar.setProgress((int)job.getRatio());
						int process = (int)Math.ceil((job.getRatio() * imageCount) / 50.0f);
						Log2.debug("JobList2Fragment", "progress (process) : " + process);
						holder.progressText.setText(JobListFragment.this.activity.getResources().getString(R.string.joblist_progress_processing, process, imageCount));
					} else {
						holder.progressBar.setProgress((int)job.getRatio());
						int process = (int)Math.ceil(((job.getRatio() - 50.0f) * imageCount) / 50.0f);
						Log2.debug("JobList2Fragment", "progress (send) : " + process);
						holder.progressText.setText(JobListFragment.this.activity.getResources().getString(R.string.joblist_progress_sending, process, imageCount));
					}
				}
			} else {
				holder.progressBar.setProgress((int)job.getRatio());
				holder.progressText.setText(R.string.joblist_progress_waiting);
			}
			// The flag is reset at every bind, so a reused row can be cancelled again.
			holder.cancelRequested = false;
			convertView.setTag(holder);
			// Records the row so that isPaused can later release its views.
			JobItem item = new JobItem(position, holder);
			JobListFragment.this.addJobItem(item);

			// Display a thumbnail image.
			if (job.getSettings().getPageOrder() == 0) {
				int total = job.getThumbnails().size();
				// Page order 0 shows the last thumbnail and other orders show the first. Both branches
				// need at least one thumbnail, or get() throws.
				holder.thumbnail.setImageURI(Uri.parse((String) job.getThumbnails().get(total - 1)));
			} else {
				holder.thumbnail.setImageURI(Uri.parse((String) job.getThumbnails().get(0)));
			}
			return convertView;
		}
	}

	/*
	 * A class that holds the information of the view list.
	 */
	private class JobViewHolder {
		/**
		 * position is rewritten at every bind, so the cancel listener targets the row's current
		 * index in jobs.
		 */
		ImageView thumbnail;
		TextView titleText;
		ProgressBar progressBar;
		TextView progressText;
		ImageView cancelButton;
		boolean cancelRequested = false;
		int position;
	}

	/*
	 * 各ビューリストの情報を持つクラス.-2
	 */
	public class JobItem {
		/**
		 * Pairs a list position with the holder last bound there, for lookup by addJobItem and
		 * release by isPaused.
		 */
		int position;
		JobViewHolder holder;

		public JobItem(int position, JobViewHolder holder){
			this.position = position;
			this.holder = holder;
		}
	}
}
