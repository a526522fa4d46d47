package com.zalvovan.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zalvovan.Session;
import com.zalvovan.Talk;
import com.zalvovan.TalkSession;
import com.zalvovan.UIView;
import com.zalvovan.uiview.GameReview;

import net.zalvovan.crash.CrashReporter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A game's Activity doing the host's part: it starts the SDK, hands on the Activity results and
 * prints what each listener gets.
 */
public class GameActivity extends Activity {

    /** Each line printed, in order. */
    public final List<String> lines = new CopyOnWriteArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TalkSession.setTalkSessionListener((id, args) -> print("TalkSession event " + id + " " + args));
        Talk.setTalkListener((id, args) -> print("Talk event " + id + " " + args));
        Session.create(this, result -> print("Session.create " + result));
        CrashReporter.initialize(this, "SAMPLEGAME");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Session.onActivityResult(requestCode, resultCode, data);
    }

    /** The game's "rate us" button: shows the review. */
    public void showReview() {
        GameReview.getInstance().show(0, new UIView.UIViewListener() {
            public void onOpened() { print("GameReview onOpened"); }
            public void onClosed() { print("GameReview onClosed"); }
            public void onFailed() { print("GameReview onFailed"); }
            public void onRewarded() { print("GameReview onRewarded"); }
        });
    }

    public void print(String line) {
        System.out.println(line);
        lines.add(line);
    }
}
