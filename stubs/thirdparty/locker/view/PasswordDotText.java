// Stand-in for the app-locker library's PIN display, which no registry serves: a TextView that
// shows each character of its text as a dot (the text itself keeps the digits).
package thirdparty.locker.view;

import android.content.Context;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class PasswordDotText extends TextView {

    public PasswordDotText(Context context) {
        this(context, null);
    }

    public PasswordDotText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTransformationMethod(PasswordTransformationMethod.getInstance());
        setGravity(Gravity.CENTER);
        setSingleLine(true);
    }
}
