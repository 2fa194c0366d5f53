/*
 * Stand-in for the sign-in screens of Google Sign-In, Facebook Login and LINE Login: one plain
 * screen
 * shared by the three, where a person types the account (id, name, e-mail) and presses 確定, or
 * presses 取消 (or back). The account goes back as this activity's result; each provider's stand-in
 * (GoogleSignIn, LoginManager, LineLoginApi) turns it into its own result.
 */
package standin.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvoza.zen.R;

import org.json.JSONException;
import org.json.JSONObject;

public class SignInActivity extends Activity {
    private static final String EXTRA_PROVIDER = "provider";
    private static final String EXTRA_ACCOUNT = "account";

    /** The intent that opens this screen for the named provider ("Google", "Facebook", "LINE"). */
    public static Intent intent(Context context, String provider) {
        return new Intent(context, SignInActivity.class).putExtra(EXTRA_PROVIDER, provider);
    }

    /**
     * The account of a finished sign-in as the JSON its provider's tokens carry: sub (the id, which
     * is the provider's openid), name and email. Null when the person cancelled.
     */
    public static JSONObject account(Intent data) {
        if (data == null || data.getStringExtra(EXTRA_ACCOUNT) == null) {
            return null;
        }
        try {
            return new JSONObject(data.getStringExtra(EXTRA_ACCOUNT));
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(48, 48, 48, 48);

        TextView title = new TextView(this);
        title.setText(getIntent().getStringExtra(EXTRA_PROVIDER) + " 帳號登入");
        title.setTextSize(20);
        layout.addView(title);

        EditText id = addField(layout, R.id.standin_signin_id, "帳號 ID");
        EditText name = addField(layout, R.id.standin_signin_name, "名稱");
        EditText email = addField(layout, R.id.standin_signin_email, "E-mail");

        Button ok = addButton(layout, R.id.standin_signin_ok, "確定");
        ok.setOnClickListener(v -> {
            // The id becomes the account's openid, so it cannot be left empty.
            if (id.getText().toString().trim().isEmpty()) {
                id.setError("請輸入帳號 ID");
                return;
            }
            JSONObject account = new JSONObject();
            try {
                account.put("sub", id.getText().toString().trim());
                account.put("name", name.getText().toString().trim());
                account.put("email", email.getText().toString().trim());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_ACCOUNT, account.toString()));
            finish();
        });

        Button cancel = addButton(layout, R.id.standin_signin_cancel, "取消");
        cancel.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });

        setContentView(layout);
    }

    private EditText addField(LinearLayout layout, int id, String hint) {
        EditText field = new EditText(this);
        field.setId(id);
        field.setHint(hint);
        field.setSingleLine(true);
        layout.addView(field);
        return field;
    }

    private Button addButton(LinearLayout layout, int id, String text) {
        Button button = new Button(this);
        button.setId(id);
        button.setText(text);
        layout.addView(button);
        return button;
    }
}
