// Stand-in for the app-locker library's PIN keypad, which no registry serves: digits 1-9 and 0, an
// OK key and a backspace key. Each digit is appended to the password and reported through
// Listener.onNumberButton(passwordSoFar); backspace drops the last digit, a long press clears it.
package thirdparty.locker.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class PasswordView extends LinearLayout {

    public interface Listener {
        void onStart();

        void onNumberButton(String passwordSoFar);

        void onOkButton();

        void onOkButtonLong();

        void onBackButton();

        void onBackButtonLong();
    }

    private final StringBuilder password = new StringBuilder();
    private final List<Button> numberButtons = new ArrayList<>();
    private Button okButton;
    private ImageButton backButton;
    private LinearLayout lastRow;
    private Listener listener;
    private boolean tactileFeedbackEnabled = true;
    private boolean switchButtons;

    public PasswordView(Context context) {
        this(context, null);
    }

    public PasswordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        String[][] rows = {{"1", "2", "3"}, {"4", "5", "6"}, {"7", "8", "9"}};
        for (String[] keys : rows) {
            LinearLayout row = newRow();
            for (String key : keys) {
                row.addView(newNumberButton(key), cellParams());
            }
        }
        lastRow = newRow();
        okButton = new Button(context);
        okButton.setText(android.R.string.ok);
        okButton.setId(android.R.id.button1);
        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                feedback(v);
                if (listener != null) {
                    listener.onOkButton();
                }
            }
        });
        okButton.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null) {
                    listener.onOkButtonLong();
                }
                return true;
            }
        });
        backButton = new ImageButton(context);
        backButton.setId(android.R.id.button2);
        backButton.setContentDescription("backspace");
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                feedback(v);
                if (password.length() > 0) {
                    password.deleteCharAt(password.length() - 1);
                }
                if (listener != null) {
                    listener.onBackButton();
                }
            }
        });
        backButton.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                password.setLength(0);
                if (listener != null) {
                    listener.onBackButtonLong();
                }
                return true;
            }
        });
        layoutLastRow();
    }

    private LinearLayout newRow() {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        return row;
    }

    private LayoutParams cellParams() {
        return new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f);
    }

    private Button newNumberButton(final String digit) {
        Button button = new Button(getContext());
        button.setText(digit);
        button.setTag(digit);
        button.setGravity(Gravity.CENTER);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                feedback(v);
                pressNumber(digit);
            }
        });
        numberButtons.add(button);
        return button;
    }

    /**
     * OK on the left and backspace on the right, or the other way round after setSwitchButtons(true).
     */
    private void layoutLastRow() {
        lastRow.removeAllViews();
        Button zero = null;
        for (Button b : numberButtons) {
            if ("0".equals(b.getTag())) {
                zero = b;
            }
        }
        if (zero == null) {
            zero = newNumberButton("0");
        }
        lastRow.addView(switchButtons ? backButton : okButton, cellParams());
        lastRow.addView(zero, cellParams());
        lastRow.addView(switchButtons ? okButton : backButton, cellParams());
    }

    private void pressNumber(String digit) {
        if (password.length() == 0 && listener != null) {
            listener.onStart();
        }
        password.append(digit);
        if (listener != null) {
            listener.onNumberButton(password.toString());
        }
    }

    private void feedback(View v) {
        if (tactileFeedbackEnabled) {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
    }

    /**
     * Colour of the digit keys' text, given as a colour resource id.
     */
    public void setButtonTextColors(int colorResId) {
        int color = getResources().getColor(colorResId);
        for (Button b : numberButtons) {
            b.setTextColor(color);
        }
        okButton.setTextColor(color);
    }

    /**
     * Background of the keys, given as a colour resource id.
     */
    public void setButtonBackgrounds(int colorResId) {
        for (Button b : numberButtons) {
            b.setBackgroundResource(colorResId);
        }
        okButton.setBackgroundResource(colorResId);
    }

    public void setBackSpaceButtonBackground(int drawableResId) {
        backButton.setImageResource(drawableResId);
        backButton.setBackgroundColor(Color.TRANSPARENT);
    }

    public void setTactileFeedbackEnabled(boolean enabled) {
        this.tactileFeedbackEnabled = enabled;
    }

    public void setSwitchButtons(boolean switchButtons) {
        if (this.switchButtons != switchButtons) {
            this.switchButtons = switchButtons;
            layoutLastRow();
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setPassword(String value) {
        password.setLength(0);
        if (value != null) {
            password.append(value);
        }
    }

    public void clearPassword() {
        password.setLength(0);
    }

    public String getPassword() {
        return password.toString();
    }
}
