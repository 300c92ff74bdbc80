/*
 * Builds and runs the answer dialog for a waypoint's quest, choosing an input view by quest type:
 * a multiple-choice list, a single text field or a voting list, always with a web view showing the
 * quest task. The constructor sorts the type into isMC or isText, init inflates the view, adds the
 * buttons and creates the AlertDialog, and showDialog displays it with OK disabled until an answer
 * exists. Adapter callbacks and a text watcher then keep OK enabled only while input is present.
 * OK, or timeIsUp when time runs out, collects the inputs and passes them to the positive
 * callback, never as an empty list.
 */
package com.caltelin.tabgame.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.caltelin.tabgame.R;
import com.caltelin.tabgame.callbacks.MyEvent;
import com.caltelin.tabgame.callbacks.MyStringArrayEvent;
import com.caltelin.tabgame.enums.VotingType;
import com.caltelin.tabgame.listadapter.QuestMultipleChoiceAdapter;
import com.caltelin.tabgame.listadapter.QuestVotingAdapter;
import com.caltelin.tabgame.model.QuestType;
import com.caltelin.tabgame.model.WaypointDB;
import com.caltelin.tabgame.system.ActivityUtil;
import com.caltelin.tabgame.system.Util;
import com.caltelin.tabgame.system.WebViewUtil;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Extends the builder itself, so init configures this object and create yields the single
 * AlertDialog kept in alertDialog.
 */
public class SolutionDialog extends AlertDialog.Builder {

	private static final String LOG_TAG = SolutionDialog.class.getName();
	
	private final Activity activity;
	
	private AlertDialog alertDialog;
	
	private WaypointDB waypoint;
	/** Cached Enum value of the Waypoint QuestType */
	private QuestType questType;
	
	// dialog state bindings
	private boolean isVisible = false;
	/**
	 * Set by timeIsUp; once true, onClickPositive skips the empty-voting confirmation and submits
	 * at once.
	 */
	private boolean timeIsUp = false;
	/**
	 * isMC and isText are never both true; a voting quest whose voting type is Text counts as
	 * text, while other voting quests leave both false and are matched by questType.
	 */
	private boolean isMC = false;
	private boolean isText = false;
	
	// callback
	private MyStringArrayEvent positiveCallback;
	
	// view elements
	private TextView messageText;
	private EditText inputText;
	/**
	 * Returned by WebViewUtil when the task text is loaded, and handed back to it once the page
	 * has finished loading.
	 */
	private ArrayList<String> base64Strings;

	private QuestMultipleChoiceAdapter questMultipleChoiceAdapter;
	private QuestVotingAdapter questVotingAdapter;

	
	public SolutionDialog(Activity activity, WaypointDB waypoint, MyStringArrayEvent positiveCallback) {
		super(activity);
		
		this.activity = activity;
		this.waypoint = waypoint;
		
		// Without a waypoint or quest the constructor stops here: init never runs, so no view,
		// buttons or alertDialog exist, and questType and the callback stay null.
		if (this.waypoint == null || this.waypoint.getQuest() == null) {
			return;
		}
		this.questType = this.waypoint.getQuest().getLsgType();
		
		this.positiveCallback = positiveCallback;
		
		this.timeIsUp = false;
		
		// quest type
		if (this.questType != null) {
			VotingType votingType = this.waypoint.getQuest().getVotingType();			
			// Example: a qr quest fails this test and sets isText in the next one; a voting quest
			// with VotingType.Text also sets isText.
			if (this.questType.equals(QuestType.mc) || this.questType.equals(QuestType.open_mc)) {
				this.isMC = true;
				
			} else if (this.questType.equals(QuestType.text) || this.questType.equals(QuestType.open) || this.questType.equals(QuestType.qr) || (votingType != null && votingType.equals(VotingType.Text))) {
				this.isText = true;
			}
		}
		
		this.init();
	}
	
	public void init() {
		this.setCancelable(false);
		
		this.setTitle(this.activity.getString(R.string.solve_title));
		
		View view = this.setUpDialogView();
		this.setView(view);

		final android.content.DialogInterface.OnClickListener okayClickListener = new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onClickPositive();
			}
		};

		this.setPositiveButton(this.activity.getString(R.string.ok), okayClickListener);
        
        this.setNegativeButton(this.activity.getResources().getString(R.string.cancel),
        		new android.content.DialogInterface.OnClickListener() {
					
        			@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		
		// create is called once here, so every later method works on this one dialog instance.
		this.alertDialog = this.create();
		
		// set up text view listener
		if (this.isText) {
			this.setUpTextListener();
		}
		
		// set up message text view
		this.setUpDialogMessage();
	}
	
	/**
	 * Shows the dialog and disables the positive button while no answer is given.
	 * If the dialog can't be shown, it is dropped.
	 */
	public void showDialog() {
		// showDialogSafe reports whether the dialog could be shown; on failure the reference is
		// dropped and isVisible stays false, so a later timeIsUp calls onClickPositive directly.
		boolean success = Util.showDialogSafe(this.alertDialog);
		
		if (!success) {
			this.alertDialog = null;
			
			return;
		}
			
		// The positive button may not exist before the dialog is shown, so it is disabled here
		// rather than in init.
		if (this.disableButton()) {
			this.alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
		}
			
		this.isVisible = true;
	}
	
	/**
	 * Returns an empty list when the matching view or adapter is missing; a text answer is one
	 * trimmed entry, so "  yes " becomes "yes".
	 */
	public LinkedList<String> getInputs() {
		LinkedList<String> inputs = new LinkedList<>();
		
		if (this.isMC) {
			if (this.questMultipleChoiceAdapter != null) {
				inputs = this.questMultipleChoiceAdapter.getUserAnswer();
			}
	        
		} else if (this.isText) {
			if (this.inputText != null) {
				inputs.add(this.inputText.getText().toString().trim());
			}		
		} else if (this.questType.equals(QuestType.voting)) {
			if (this.questVotingAdapter != null) {
				inputs = this.questVotingAdapter.getUserAnswer();
			}
		}
		
		return inputs;
	}
	
	/**
	 * Called when the time runs out. If the dialog is visible, the positive button is
	 * enabled and clicked; otherwise onClickPositive is called directly. Either way
	 * the current inputs are sent back.
	 */
	public void timeIsUp() {
		this.timeIsUp = true;
		
		if (this.isVisible) {
			if (this.alertDialog != null) {
				Button positiveButton = this.alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
				if(positiveButton != null) {
					positiveButton.setEnabled(true);
					// performClick runs okayClickListener and the dialog closes as on a normal
					// tap, so both branches end in onClickPositive.
					positiveButton.performClick();
				}
			}

			this.isVisible = false;
		} else {
			this.onClickPositive();
		}
	}
	
	
	
	/*
	 *  PRIVATE METHODS 
	 */

	private View setUpDialogView() {
		// Inflated without a parent because the builder's setView attaches it later.
		View content = this.activity.getLayoutInflater().inflate(R.layout.solution_dialog, null);
		if (content != null) {
			// find interesting views and set them up
			this.setUpMessageTextView(content);
			// The branches follow the constructor's flags, so a voting quest with text voting gets
			// the text field, and unmatched types get no input view.
			if (this.isMC) {
				this.setUpCheckBoxView(content);
			} else if (this.isText) {
				this.setUpTextView(content);
			} else if (QuestType.voting.equals(this.questType)) {
				this.setUpVotingView(content);
			}
			// The task web view is set up for every quest type.
			this.setUpScriptView(content);
		}
		
		return content;
	}
	
	private void setUpMessageTextView(View content) {
		View element = content.findViewById(R.id.solution_message);
		
		if (element instanceof TextView) {
			this.messageText = (TextView)element;
		}
	}

	/**
	 * Sets up the list of multiple choice answers and enables the positive button
	 * only while an answer is selected.
	 * @param content
	 */
	private void setUpCheckBoxView(View content) {
		// Multiple choice and voting share the solution_list RecyclerView; only one of them is set
		// up per dialog.
		View element = content.findViewById(R.id.solution_list);

		if (element instanceof RecyclerView) {
			RecyclerView recyclerView = (RecyclerView)element;

			// The adapter calls back on each answer change; the null checks cover changes before
			// the dialog exists or has been shown.
			questMultipleChoiceAdapter = new QuestMultipleChoiceAdapter(activity, waypoint, new MyEvent() {
				@Override
				public void call() {
					if(alertDialog != null && alertDialog.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
						if(questMultipleChoiceAdapter.isEmpty()) {
							alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
						} else {
							alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
						}
					}
				}
			});
			recyclerView.setAdapter(questMultipleChoiceAdapter);
			recyclerView.setLayoutManager(new LinearLayoutManager(this.activity));
			recyclerView.setVisibility(View.VISIBLE);
		}
	}

	private void setUpTextView(View content) {
		View element = content.findViewById(R.id.solution_text);
		
		if (element instanceof EditText) {
			this.inputText = (EditText)element;
			this.inputText.setSingleLine();
			
			this.inputText.setVisibility(View.VISIBLE);
		}
	}

	private void setUpVotingView(View content) {
		View element = content.findViewById(R.id.solution_list);
		if(element instanceof RecyclerView) {
			RecyclerView recyclerView = (RecyclerView)element;
			questVotingAdapter = new QuestVotingAdapter(this.activity, this.waypoint, new MyEvent() {
				@Override
				public void call() {
                    if(alertDialog != null && alertDialog.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
                        if(questVotingAdapter.isEmpty()) {
                            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                        } else {
                            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                        }
                    }
					// Voting also refreshes the message, since setUpDialogMessage shows the
					// adapter's missing-votes string for voting quests.
					setUpDialogMessage();
				}
			});
			recyclerView.setAdapter(questVotingAdapter);
			recyclerView.setLayoutManager(new LinearLayoutManager(this.activity));
			recyclerView.setVisibility(View.VISIBLE);
		}
	}

	private void setUpScriptView(final View layout) {
		// try to set up scripts
		View element = layout.findViewById(R.id.videoScrollView);
		if (element instanceof ScrollView) {
			element.setVisibility(View.VISIBLE);
			
			// The listener reads the base64Strings field when it is called, not when it is
			// created, so it sees the value fillWebViewWithText assigns below.
			WebViewUtil.setUpWebViewWrapper(layout, new WebViewUtil.OnWebViewListener() {

				@Override
				public void onPageFinished(WebView webView) {
					WebView webView1 = (WebView) layout.findViewById(R.id.web_view);

					WebViewUtil.onWebViewPageFinished(webView1, base64Strings);
				}

				@Override
				public boolean onLinkClicked(String url) {
					return false;
				}

				@Override
				public String addToHtmlHeader() {
					return "";
				}
			});
			// The task is rendered through the current activity from ActivityUtil, which need not
			// be the activity passed to this dialog.
			this.fillWebViewWithText(ActivityUtil.getCurrentActivity(), this.waypoint.getQuest().getTask());

			layout.invalidate();
		}
		
	}

	private void fillWebViewWithText(Activity activity, String text) {
		View decorView = activity.getWindow().getDecorView();
		this.base64Strings = WebViewUtil.fillWebViewWithText(activity, decorView, text, activity.getString(R.string.app_webview_text_color));

		// for youtube below android 4.1
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			if (WebViewUtil.hasYoutubeIframe(text)) {
				WebViewUtil.configureYouTubePlayer(activity.getWindow().getDecorView(), WebViewUtil.findYoutubeLink(text));
			} else {
				WebViewUtil.configureYouTubePlayer(activity.getWindow().getDecorView(), "");
			}
		}
		decorView.invalidate();
	}

	/**
	 * Picks the hint for the current quest type and shows it, hiding the view but keeping its
	 * space when the hint is empty; for example, a voting quest with a null adapter leaves the
	 * message empty and the view invisible.
	 */
	private void setUpDialogMessage() {
		if (this.messageText == null) {
			return;
		}
		
		// get number of lines
		int lines = this.messageText.getLineCount();
		
		// check for empty view
		String message = "";
		// check for numbers of text
		if (this.isMC) {
			message = this.activity.getString(R.string.solve_mc_empty);
			
		} else if (this.isText) {
			// Only reached by a voting quest with text voting, which the constructor puts in the
			// text group.
			if (this.questType.equals(QuestType.voting))
				message = this.activity.getString(R.string.solve_text_empty_voting);
			else
				message = this.activity.getString(R.string.solve_text_empty);
			
		} else if (this.questType.equals(QuestType.voting)) {
			if (this.questVotingAdapter != null)
				message = this.questVotingAdapter.getMissingVotesString();
		}
		
		if (message.isEmpty()) {
			this.messageText.setVisibility(View.INVISIBLE);
		} else {
			this.messageText.setVisibility(View.VISIBLE);
		}
		
		this.messageText.setText(message);
		
		// lines is the count before the new text; if the new text wraps to fewer lines, the old
		// height is kept, e.g. 2 before and 1 after gives setLines(2), so the dialog does not
		// shrink as votes change. Before the first layout the count is 0 and nothing is pinned.
		if (lines > this.messageText.getLineCount()) {
			this.messageText.setLines(lines);
		}
	}
	
	private void setUpTextListener() {
		if (inputText != null) {
			this.inputText.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// alertDialog is assigned in init before this watcher is added, but the button
					// may still be null if the dialog has not been shown.
					Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);

					if (positiveButton == null) {
						return;
					}

					// check for edit text
					if (inputText == null) {
						return;
					}


					// OK is enabled only for non-empty trimmed input, so typing only spaces keeps
					// it disabled.
					String input = inputText.getText().toString().trim();
                    boolean enablePositiveButton = !(input.length() <= 0);
					Log.i(LOG_TAG, "found input: "+input+", do "+(enablePositiveButton ? "" : "not ")+"enable positive button");
					positiveButton.setEnabled(enablePositiveButton);
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					
				}
			});
		}
	}
	
	/**
	 * Sends all user inputs if a positive callback exists
	 */
	private void onClickPositive() {
		LinkedList<String> inputs = this.getInputs();
		
		// should never happen! Try to mitigate the error...
		if (inputs == null) {
			inputs = new LinkedList<>();
		}

		// check for voted but empty
		final LinkedList<String> finalInputs = inputs;
		// When time remains and the voting adapter reports an empty star vote, the user must
		// confirm an alert first and the answer is sent from its callback; after timeIsUp the
		// inputs go straight through.
		if (!this.timeIsUp && this.questVotingAdapter != null && this.questVotingAdapter.checkIfStarsVotingIsEmpty()) {
			Util.showAlertOkayWithoutTitle(activity, activity.getString(R.string.solve_voting_empty_dialog), new MyEvent() {
				@Override
				public void call() {
					finishOnClickPositive(finalInputs);
				}
			}, true);
		} else {
			finishOnClickPositive(inputs);
		}
	}

	private void finishOnClickPositive(LinkedList<String> inputs) {
		// An empty answer becomes one empty string, so the callback always gets at least one
		// entry; an unanswered quest at time-up sends [""].
		if (inputs.isEmpty()) {
			inputs.add("");
		}
		if (this.positiveCallback != null) {
			this.positiveCallback.call(inputs);
		}
	}
	
	/**
	 * Returns true to disable OK. Text quests return false only when the field holds non-blank
	 * text and otherwise fall through to true; a missing multiple-choice or voting adapter also
	 * falls through to true.
	 */
	private boolean disableButton() {
		if (this.isMC) {
			if (this.questMultipleChoiceAdapter != null) {
				return this.questMultipleChoiceAdapter.isEmpty();
			}
			
		} else if (this.isText) {
			if (this.inputText == null) {
				return true;
			}
			if (!this.inputText.getText().toString().trim().isEmpty()) {
				return false;
			}

		} else if (this.questType.equals(QuestType.voting)) {
			if (this.questVotingAdapter != null) {
				return this.questVotingAdapter.isEmpty();
			}
		}
		// default
		return true;
	}
}
