// Stands in for the Wear support library's ConfirmationActivity (android.support.wearable isn't served): shows the
// given message, a check mark for a success, for a moment and closes.
package android.support.wearable.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class ConfirmationActivity extends Activity {
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_ANIMATION_TYPE = "animation_type";
    public static final int SUCCESS_ANIMATION = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView view = new TextView(this);
        String message = getIntent().getStringExtra(EXTRA_MESSAGE);
        boolean success = getIntent().getIntExtra(EXTRA_ANIMATION_TYPE, 0) == SUCCESS_ANIMATION;
        view.setText(success ? "\u2713 " + message : message);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(success ? 0xFF2E7D32 : Color.BLACK);
        view.setGravity(Gravity.CENTER);
        setContentView(view);
        view.postDelayed(this::finish, 1000);
    }
}
