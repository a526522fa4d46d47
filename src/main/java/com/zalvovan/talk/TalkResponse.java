/*
 * Holds one optional listener for each of seven callback areas and delivers events to them on the
 * main thread. Every set, remove and response call posts a task to the main looper instead of
 * acting directly, so tasks posted from one thread run in the order posted. A response task reads
 * its listener field when it runs, not when posted, so an event posted after a remove is dropped
 * and one posted after a set reaches the new listener. The fields are volatile because the remove
 * methods read them on the calling thread.
 */
package com.zalvovan.talk;

import android.os.Handler;
import android.os.Looper;

import com.zalvovan.ChannelTalk;
import com.zalvovan.Log;
import com.zalvovan.Talk;
import com.zalvovan.TalkAppSupport;
import com.zalvovan.TalkConfiguration;
import com.zalvovan.TalkContent;
import com.zalvovan.TalkSession;
import com.zalvovan.WorldTalk;

import java.util.Map;

class TalkResponse {
	private String TAG = TalkResponse.class.getCanonicalName();
	// Each listener is set and removed by tasks posted to the main thread, in call order. A
	// remove posts its task even while the field is still null, since a set may not have run yet.
	private volatile Talk.TalkListener talkListener;
	private volatile TalkSession.TalkSessionListener talkSessionListener;
	private volatile ChannelTalk.ChannelTalkListener channelTalkListener;
	private volatile WorldTalk.WorldTalkListener worldTalkListener;
	private volatile TalkConfiguration.TalkConfigurationListener talkConfigurationListener;
	private volatile TalkContent.TalkContentListener talkContentListener;
	private volatile TalkAppSupport.TalkAppSupportListener talkAppSupportListener;

	/**
	 * Returns false and changes nothing for a null listener; otherwise returns true at once,
	 * though the listener is only stored when the posted task runs.
	 */
	boolean setTalkAppSupportListener(final TalkAppSupport.TalkAppSupportListener listener) {
		if (listener == null) {
			return false;
		}

		// Even on the main thread the post defers the assignment to a later message, so events
		// queued before this set still see the old field value.
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				talkAppSupportListener = listener;

				Log.v(TAG, "TalkAppSupportListener was set : " + talkAppSupportListener);
			}
		});

		return true;
	}

	boolean removeTalkAppSupportListener() {
		// Reports only what is visible at call time; a set still waiting in the queue counts as
		// unset, so this can return false and still clear that listener once both tasks run.
		boolean isSet = talkAppSupportListener != null;

		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				talkAppSupportListener = null;

				Log.v(TAG, "TalkAppSupportListener removed");
			}
		});

		return isSet;
	}

	boolean setTalkContentListener(final TalkContent.TalkContentListener listener) {
		if (listener == null) {
			return false;
		}

		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				talkContentListener = listener;

				Log.v(TAG, "TalkContentListener was set : " + talkContentListener);
			}
		});

		return true;
	}

	boolean removeTalkContentListener() {
		boolean isSet = talkContentListener != null;

		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				talkContentListener = null;

				Log.v(TAG, "TalkContentListener removed");
			}
		});

		return isSet;
	}

	/**
	 * The parameter shadows the field, hence the TalkResponse.this qualifier inside the task.
	 */
	boolean setTalkConfigurationListener(final TalkConfiguration.TalkConfigurationListener talkConfigurationListener) {
		if (talkConfigurationListener == null) {
			return false;
		}

		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				TalkResponse.this.talkConfigurationListener = talkConfigurationListener;

				Log.v(TAG, "TalkConfigurationListener was set : " + TalkResponse.this.talkConfigurationListener);
			}
		});

		return true;
	}

	boolean removeTalkConfigurationListener() {
		boolean isSet = talkConfigurationListener != null;

		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				talkConfigurationListener = null;

				Log.v(TAG, "TalkConfigurationListener removed");
			}
		});

		return isSet;
	}

	boolean setWorldTalkListener(final WorldTalk.WorldTalkListener worldTalkListener) {
		if (worldTalkListener == null) {
			return false;
		}

		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				TalkResponse.this.worldTalkListener = worldTalkListener;

				Log.v(TAG, "WorldTalkListener was set : " + TalkResponse.this.worldTalkListener);
			}
		});

		return true;
	}

	boolean removeWorldTalkListener() {
		boolean isSet = worldTalkListener != null;

		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				worldTalkListener = null;

				Log.v(TAG, "WorldTalkListener removed");
			}
		});

		return isSet;
	}

	/**
	 * If several sets are posted before any runs, the last one wins, since each task simply
	 * overwrites the field.
	 */
	boolean setTalkListener(final Talk.TalkListener talkListener) {
		if (talkListener == null) {
			return false;
		}

		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				TalkResponse.this.talkListener = talkListener;

				Log.v(TAG, "TalkListener was set : " + TalkResponse.this.talkListener);
			}
		});

		return true;
	}

	/**
	 * Returns false when no listener is visible, e.g. for a second remove in a row.
	 */
	boolean removeTalkListener() {
		boolean isSet = talkListener != null;

		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				talkListener = null;

				Log.v(TAG, "talkListener removed");
			}
		});

		return isSet;
	}

	boolean setTalkSessionListener(final TalkSession.TalkSessionListener talkSessionListener) {
		if (talkSessionListener == null) {
			return false;
		}

		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				TalkResponse.this.talkSessionListener = talkSessionListener;

				Log.v(TAG, "TalkSessionListener was set : " + TalkResponse.this.talkSessionListener);
			}
		});

		return true;
	}

	boolean removeTalkSessionListener() {
		boolean isSet = talkSessionListener != null;

		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				talkSessionListener = null;

				Log.v(TAG, "talkSessionListener removed");
			}
		});

		return isSet;
	}

	boolean setChannelTalkListener(final ChannelTalk.ChannelTalkListener channelTalkListener) {
		if (channelTalkListener == null) {
			return false;
		}

		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				TalkResponse.this.channelTalkListener = channelTalkListener;

				Log.v(TAG, "ChannelTalkListener was set : " + TalkResponse.this.channelTalkListener);
			}
		});

		return true;
	}

	boolean removeChannelTalkListener() {
		boolean isSet = channelTalkListener != null;

		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				channelTalkListener = null;

				Log.v(TAG, "channelTalkListener removed");
			}
		});

		return isSet;
	}

	/**
	 * Posting makes listeners run on the main thread whatever thread calls this; action and map
	 * are captured as passed.
	 */
	void responseTalkAppSupport(final int action, final Map<String, Object> map) {
	    Handler talkAppSupportHandler = new Handler(Looper.getMainLooper());
	    talkAppSupportHandler.post(new Runnable() {
	        @Override
	        public void run() {
	            // With no listener the event is dropped, not kept for one set later.
	            if (talkAppSupportListener != null) {
	                // String.valueOf prints null for a null map instead of throwing.
	                String param = "action : " + action + ", map " + String.valueOf(map);

	                Log.d(TAG, "onReceived_callback " + param);
	                // Logged before the call, so the event shows in the log even if the listener
	                // fails.
	                Log.APICallback("void TalkAppSupport.TalkAppSupportListener.onReceived()", param);

	                talkAppSupportListener.onReceived(action, map);
	            }
	        }
	    });
	}

	/**
	 * Same steps as responseTalkAppSupport, reading talkContentListener.
	 */
	void responseTalkContent(final int action, final Map<String, Object> map) {
		Handler talkContentHandler = new Handler(Looper.getMainLooper());
		talkContentHandler.post(new Runnable() {
			@Override
			public void run() {
				if (talkContentListener != null) {
					String param = "action : " + action + ", map " + String.valueOf(map);

					Log.d(TAG, "onReceived_callback " + param);
					Log.APICallback("void TalkContent.TalkContentListener.onReceived()", param);

					// The map is the caller's own reference, so any change the caller makes before
					// this task runs is what the listener sees.
					talkContentListener.onReceived(action, map);
				}
			}
		});
	}

	void responseTalkConfiguration(final int action, final Map<String, Object> map) {
	    Handler talkConfigurationHandler = new Handler(Looper.getMainLooper());
	    talkConfigurationHandler.post(new Runnable() {
	        @Override
	        public void run() {
	            if (talkConfigurationListener != null) {
	                String param = "action : " + action + ", map " + String.valueOf(map);

	                Log.d(TAG, "onReceived_callback " + param);
	                Log.APICallback("void TalkConfiguration.TalkConfigurationListener.onReceived()", param);

	                talkConfigurationListener.onReceived(action, map);
	            }
	        }
	    });
	}

	void responseTalkSession(final int action, final Map<String, Object> map) {
		Handler talkSessionHandler = new Handler(Looper.getMainLooper());
		talkSessionHandler.post(new Runnable() {
			@Override
			public void run() {
				if (talkSessionListener != null) {
					String param = "action : " + action + ", map " + String.valueOf(map);

					Log.d(TAG, "onReceived_callback " + param);
					Log.APICallback("void TalkSessionListener.onReceived()", param);

					talkSessionListener.onReceived(action, map);
				}
			}
		});
	}

	/**
	 * An event fired in the same main-thread message as setTalkListener still runs after the set
	 * task, because it was queued later.
	 */
	void responseTalk(final int action, final Map<String, Object> map) {
		Handler talkHandler = new Handler(Looper.getMainLooper());
		talkHandler.post(new Runnable() {
			@Override
			public void run() {
				if (talkListener != null) {
					String param = "action : " + action + ", map " + String.valueOf(map);

					Log.d(TAG, "onReceived_callback " + param);
					Log.APICallback("void TalkListener.onReceived()", param);

					talkListener.onReceived(action, map);
				}
			}
		});
	}

	/**
	 * Only the handler's local name differs from the other response methods; check, logging and
	 * call follow the same order.
	 */
	void responseChannelTalk(final int action, final Map<String, Object> map) {
		Handler channelTalklHandler = new Handler(Looper.getMainLooper());
		channelTalklHandler.post(new Runnable() {
			@Override
			public void run() {
				if (channelTalkListener != null) {
					String param = "action : " + action + ", map " + String.valueOf(map);

					Log.d(TAG, "onReceived_callback " + param);
					Log.APICallback("void ChannelTalkListener.onReceived()", param);

					channelTalkListener.onReceived(action, map);
				}
			}
		});
	}

	/**
	 * Each call creates a fresh Handler on the main looper, which is enough here since it is used
	 * only to post.
	 */
	void responseWorldTalk(final int action, final Map<String, Object> map) {
		Handler worldTalklHandler = new Handler(Looper.getMainLooper());
		worldTalklHandler.post(new Runnable() {
			@Override
			public void run() {
				// Read twice without a local copy; the remove task also runs on the main thread,
				// so it cannot clear the field between the check and the call.
				if (worldTalkListener != null) {
					String param = "action : " + action + ", map " + String.valueOf(map);

					Log.d(TAG, "onReceived_callback " + param);
					Log.APICallback("void WorldTalkListener.onReceived()", param);

					worldTalkListener.onReceived(action, map);
				}
			}
		});
	}
}
