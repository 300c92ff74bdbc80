/*
 * Shows a dialog that collects a quest answer for a waypoint and hands it to a callback as a list
 * of strings. The answer can be multiple-choice, free text or a voting. setInitParams must run
 * before the dialog is created, because it sets questType and the isMC/isText flags.
 * onCreateDialog, getInputs, disableButton and setUpDialogMessage all branch on those values.
 * Adapter callbacks and a text watcher turn the positive button on or off as the answer changes.
 * Both the OK button and timeIsUp go through onClickPositive, which reads getInputs and passes the
 * result to positiveCallback.
 */
package com.caltelin.tabgame.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caltelin.tabgame.R;
import com.caltelin.tabgame.callbacks.MyEvent;
import com.caltelin.tabgame.callbacks.MyStringArrayEvent;
import com.caltelin.tabgame.enums.VotingType;
import com.caltelin.tabgame.listadapter.QuestMultipleChoiceAdapter;
import com.caltelin.tabgame.listadapter.QuestVotingAdapter;
import com.caltelin.tabgame.model.QuestType;
import com.caltelin.tabgame.model.WaypointDB;
import com.caltelin.tabgame.system.Util;
import com.caltelin.tabgame.views.fragments.WebViewDialog;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;

public class SolutionDialogNew extends WebViewDialog {

    private final static String LOG_TAG = SolutionDialogNew.class.getName();

    private Activity activity;
    private QuestType questType;
    private WaypointDB waypoint;
    private MyStringArrayEvent positiveCallback;
    /**
     * When true, onClickPositive skips the confirmation for an empty star voting and submits at
     * once.
     */
    private boolean timeIsUp = false;
    private QuestMultipleChoiceAdapter questMultipleChoiceAdapter;
    private QuestVotingAdapter questVotingAdapter;
    private View scriptView;
    private EditText inputText;
    private Dialog dialog;
    private TextView messageText;
    /**
     * isMC and isText are set in an if/else chain, so at most one of them is true. A voting quest
     * whose voting type is not Text leaves both false and is recognised later through questType
     * alone.
     */
    private boolean isMC = false;
    private boolean isText = false;


    /**
     * Multiple choice is checked first. Text mode covers the text, open and qr types, plus any
     * quest whose voting type is Text, including voting quests. That is why setUpDialogMessage
     * checks for voting inside its text branch. If the waypoint or its quest is null, the method
     * returns before questType and the callback are set.
     */
    public void setInitParams(Activity activity, WaypointDB waypoint, MyStringArrayEvent positiveCallback) {
        this.activity = activity;
        this.waypoint = waypoint;
        if (waypoint == null || waypoint.getQuest() == null)
            return;
        this.questType = waypoint.getQuest().getLsgType();
        this.positiveCallback = positiveCallback;
        timeIsUp = false;

        if (questType != null) {
            VotingType votingType = waypoint.getQuest().getVotingType();
            if (questType.equals(QuestType.mc) || questType.equals(QuestType.open_mc)) {
                isMC = true;
            } else if (questType.equals(QuestType.text) || questType.equals(QuestType.open) || questType.equals(QuestType.qr)
                    || (votingType != null && votingType.equals(VotingType.Text))) {
                isText = true;
            }
        }

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These settings go to the base dialog before onCreateDialog builds it. OK runs
        // onClickPositive; cancel only has a label here.
        setDialogTitle(getString(R.string.solve_title));
        setOkButtonText(getString(android.R.string.ok));
        setOkButtonRunnable(new Runnable() {
            @Override
            public void run() {
                onClickPositive();
            }
        });
        setCancelButtonText(getString(R.string.cancel));
        setDialogLayputParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog is cached, so a repeated call reuses it while the view setup below runs
        // again. The adapters are created only when null, so answers already entered are kept.
        if (dialog == null) dialog = super.onCreateDialog(savedInstanceState);
        setUpDialogView();
        // Only text mode attaches a watcher, since inputText is set only in that mode.
        if (isText) setUpTextListener();
        setUpDialogMessage();
        // Sets the starting state of the positive button: disabled until disableButton finds an
        // answer.
        if(this.dialog instanceof AlertDialog) {
            ((AlertDialog)this.dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!disableButton());
        }
        return dialog;
    }

    /**
     * Returns an empty list when the view or adapter for the current mode is missing. Text mode
     * yields one trimmed entry, which may be empty.
     */
    public LinkedList<String> getInputs(){
        LinkedList<String> answers = new LinkedList<>();
        if(isMC){
            if(questMultipleChoiceAdapter != null)
                answers = questMultipleChoiceAdapter.getUserAnswer();
        } else if(isText){
            if(inputText != null)
                answers.add(inputText.getText().toString().trim());
        } else if(QuestType.voting.equals(questType)){
            if(questVotingAdapter != null)
                answers = questVotingAdapter.getUserAnswer();
        }
        return answers;
    }

    public void timeIsUp(){
        // The flag is set before onClickPositive so that a time-out submits without the voting
        // confirmation. The dialog is dismissed only if it is still showing.
        timeIsUp = true;
        onClickPositive();
        if (getDialog() != null && getDialog().isShowing()) {
            dismiss();
        }
    }

    private View setUpDialogView() {
        // layout is inherited from WebViewDialog. If it is null, no views are wired and null is
        // returned.
        if (layout != null) {
            setUpMessageTextView(layout);

            if (isMC) setUpCheckBoxView(layout);
            else if (isText) setUpTextView(layout);
            else if (QuestType.voting.equals(questType)) setUpVotingView(layout);
        }
        return layout;
    }

    private void setUpMessageTextView(View layout) {
        View textView = layout.findViewById(R.id.solution_message);
        if (textView instanceof TextView)
            messageText = (TextView) textView;
    }

    private void setUpCheckBoxView(View layout) {
        View listView = layout.findViewById(R.id.solution_list);
        if (listView instanceof RecyclerView) {
            RecyclerView recyclerView = (RecyclerView) listView;
            if (questMultipleChoiceAdapter == null) {
                // The adapter calls back whenever the selection changes. The positive button is
                // enabled exactly when the adapter reports a non-empty selection.
                questMultipleChoiceAdapter = new QuestMultipleChoiceAdapter(activity, waypoint, new MyEvent() {
                    @Override
                    public void call() {
                        if(SolutionDialogNew.this.dialog instanceof AlertDialog) {
                            if (questMultipleChoiceAdapter.isEmpty())
                                ((AlertDialog) SolutionDialogNew.this.dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                            else {
                                ((AlertDialog) SolutionDialogNew.this.dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                            }
                        }
                    }
                });
            }
            recyclerView.setAdapter(questMultipleChoiceAdapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(activity));
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    private void setUpTextView(View layout) {
        View textView = layout.findViewById(R.id.solution_text);
        if (textView instanceof EditText) {
            inputText = (EditText) textView;
            inputText.setSingleLine();
            inputText.setVisibility(View.VISIBLE);
        }
    }

    private void setUpVotingView(View layout) {
        View listView = layout.findViewById(R.id.solution_list);
        if (listView instanceof RecyclerView) {
            RecyclerView recyclerView = (RecyclerView) listView;
            if (questVotingAdapter == null) {
                // Works like the multiple-choice adapter, but the callback also refreshes the
                // message, because the text for missing votes changes with each vote.
                questVotingAdapter = new QuestVotingAdapter(activity, waypoint, new MyEvent() {
                    @Override
                    public void call() {
                        if(SolutionDialogNew.this.dialog instanceof AlertDialog) {
                            if (questVotingAdapter.isEmpty())
                                ((AlertDialog) SolutionDialogNew.this.dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                            else {
                                ((AlertDialog) SolutionDialogNew.this.dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                            }
                        }
                        setUpDialogMessage();
                    }
                });
            }
            recyclerView.setAdapter(questVotingAdapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(activity));
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    private void setUpScriptView(View layout) {
        View view = layout.findViewById(R.id.nonVideoLayout);
        if (view instanceof RelativeLayout) {
            scriptView = view;
            view.setVisibility(View.VISIBLE);
            // The embedded Base64 text is decoded as UTF-8 and passed to setRawContent. If
            // decoding throws, html stays empty and an empty page is set.
            String base64 = "PCEtLSBkb2N1bWVudCByZWFkeSAtLT4NCjxzY3JpcHQgdHlwZT0idGV4dC9qYXZhc2NyaXB0Ij4NCg0KICAgIC8qKiBSRUFEWSBUTyBTVEFSVCAqLw0KICAgICQoZG9jdW1lbnQpLnJlYWR5KGZ1bmN0aW9uKCkgew0KICAgICAgICB2YXIgb2JqID0ge2RhdGE6IG51bGwsIHVzZXJfZGF0YTogbnVsbCwgdXNlcl9kYXRhX3VpOiBudWxsLCBjb3JyZWN0OiBudWxsLCBwb2ludHM6IG51bGx9Ow0KICAgICAgICB2YXIgcGx1Z2luID0gbmV3IFRhc2tQbHVnaW5CYXNlKCk7DQogICAgICAgIHBsdWdpbi5pbml0KG9iaik7DQogICAgICAgIHBsdWdpbi50ZXN0KCk7DQogICAgfSk7DQoNCjwvc2NyaXB0Pg0KDQo8ZGl2Pg0KICAgIDxoMT5TY2jDpHR6ZSBlaW5lIFphaGwhPC9oMT4NCjwvZGl2Pg==";
            String html = "";
            try {
                byte[] marker_byte = Base64.decode(base64, Base64.DEFAULT);
                html = new String(marker_byte, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.e(LOG_TAG, "Could not decode event QR", e);
            }
            setRawContent(html);
        }
    }

    @Override
    public void onPageFinished(WebView view) {
        super.onPageFinished(view);
        // Redraws the layout once the web content has finished loading, since its size may have
        // changed.
        layout.invalidate();
    }

    private void setUpDialogMessage(){
        if (messageText == null) return;

        // The line count is read before setText, so the check at the end can compare it with the
        // new text.
        int lastNumberOfLines = messageText.getLineCount();

        String messageString = "";
        if(isMC){
            messageString = activity.getString(R.string.solve_mc_empty);
        } else if(isText){
            if(QuestType.voting.equals(questType))
                messageString = activity.getString(R.string.solve_text_empty_voting);
            else
                messageString = activity.getString(R.string.solve_text_empty);
        } else if(QuestType.voting.equals(questType)){
            if(questVotingAdapter != null) messageString = questVotingAdapter.getMissingVotesString();
        }

        // INVISIBLE rather than GONE, so an empty message still takes up its space in the layout.
        if(messageString.isEmpty()){
            messageText.setVisibility(View.INVISIBLE);
        } else {
            messageText.setVisibility(View.VISIBLE);
        }

        messageText.setText(messageString);

        // Keep at least the previous number of lines so the message area does not shrink
        if (lastNumberOfLines > messageText.getLineCount()) messageText.setLines(lastNumberOfLines);
    }

    /**
     * No-op unless setUpDialogView has already found the EditText.
     */
    private void setUpTextListener() {
        if (inputText != null) {
            inputText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (inputText == null)
                        return;
                    // The trimmed field text decides the button state, so input made only of
                    // spaces keeps OK disabled: "  " trims to "", which has length 0.
                    String inputString = inputText.getText().toString().trim();
                    boolean enablePositiveButton = inputString.length() > 0;
                    Log.i(LOG_TAG, "found input: " + inputString + ", do " + (enablePositiveButton ? "" : "not ") + "enable positive button");
                    if(SolutionDialogNew.this.dialog instanceof AlertDialog) {
                        ((AlertDialog) SolutionDialogNew.this.dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(enablePositiveButton);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }
    }

    private void onClickPositive(){
        // The null guard makes sure a list always reaches finishOnClickPositive.
        LinkedList<String> userAnswer = getInputs();
        if(userAnswer == null)
            userAnswer = new LinkedList<>();
        // If the user has not filled in a star voting, a confirmation alert is shown first.
        // Submission waits for its OK callback, using the answers captured now.
        if(!timeIsUp && questVotingAdapter != null && questVotingAdapter.checkIfStarsVotingIsEmpty()){
            final LinkedList<String> finalUserAnswer = userAnswer;
            Util.showAlertOkayWithoutTitle(
                    activity,
                    activity.getString(R.string.solve_voting_empty_dialog),
                    new MyEvent() {
                        @Override
                        public void call() {
                            finishOnClickPositive(finalUserAnswer);
                        }
                    },
                    true);
        } else {
            finishOnClickPositive(userAnswer);
        }
    }

    private void finishOnClickPositive(LinkedList<String> answers){
        // An empty answer becomes a single empty string, so the callback always gets at least one
        // element. For example, no multiple-choice selection gives [""].
        if(answers.isEmpty()) answers.add("");
        if(positiveCallback != null) positiveCallback.call(answers);
    }

    /**
     * Returns true (button disabled) unless an answer is present. Multiple-choice or voting
     * without an adapter falls through to true.
     */
    private boolean disableButton(){
        if(isMC){
            if(questMultipleChoiceAdapter != null)
                return questMultipleChoiceAdapter.isEmpty();
        } else if(isText){
            if(inputText == null)
                return true;
            return inputText.getText().toString().trim().isEmpty();
        } else if(QuestType.voting.equals(questType)){
            if(questVotingAdapter != null)
                return questVotingAdapter.isEmpty();
        }
        return true;
    }

    @Override
    public String addToHtmlHeader() {
        // Script tags that the base dialog places in the HTML header of the web content.
        return "<script src=\"file:///android_asset/js/TaskPluginBase.min.js\" type=\"text/javascript\"></script>" +
                "<script src=\"file:///android_asset/js/jquery-1.8.2.min.js\" type=\"text/javascript\"></script>";
    }

    @Override
    protected int layoutRes() {
        return R.layout.solution_dialog;
    }
}
