/*
 * Logs a user in by phone number and SMS code: a code request is posted, then the phone and typed
 * code go to the login endpoint. On creation the fragment asks the server whether a code is
 * needed, and that answer, kept in codeState, shows or hides the code row and decides whether an
 * empty code may be sent. Asking for a code starts a 60-second countdown on the code button, which
 * onDestroy cancels. Requests run asynchronously on OkHttp, so callbacks post their UI work back
 * with runOnUiThread. A successful login saves the token and phone, opens the home screen and
 * finishes the host.
 */
package com.sm.zmkhdc.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.sh.sdk.shareinstall.ShareInstall;
import com.sh.sdk.shareinstall.listener.OnReportRegisterListener;
import com.sm.zmkhdc.MyApplication;
import com.sm.zmkhdc.R;
import com.sm.zmkhdc.Url;
import com.sm.zmkhdc.activity.HomeActivity;
import com.sm.zmkhdc.activity.WebActivity;
import com.sm.zmkhdc.activity.WebActivity2;
import com.sm.zmkhdc.bean.CodeBean;
import com.sm.zmkhdc.bean.TokenBean;
import com.sm.zmkhdc.utils.GsonUtils;
import com.sm.zmkhdc.utils.LoadingManager;
import com.sm.zmkhdc.utils.MyUtils;
import com.sm.zmkhdc.utils.SPUtils;
import com.sm.zmkhdc.utils.StringUtils;
import com.sm.zmkhdc.utils.Tools;
import com.sm.zmkhdc.views.NumberFormatEditText;

import java.io.IOException;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * One onClick serves both the code button and the login button, told apart by view id.
 */
public class MessLoginFragment extends Fragment implements View.OnClickListener {
    private NumberFormatEditText phoneEt;
    private EditText codeEt;
    private TextView codeTxt;
    /**
     * Phone with spaces removed, refreshed on each click and read by login and by the success
     * branch of its callback.
     */
    private String phoneStr;
    CheckBox checkBox;
    private LinearLayout codeStateLayout;
    /**
     * Starts at 1, so a code is demanded until getLoginState's reply replaces it with the server's
     * code value; any value other than 1 hides the code row and lets login go out with an empty
     * code.
     */
    private int codeState =1;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mess, container, false);
        TextView agreement = view.findViewById(R.id.agreement);
        setSpannableString(agreement);
        phoneEt = view.findViewById(R.id.phone);
        codeEt = view.findViewById(R.id.code_et);
        codeTxt = view.findViewById(R.id.code);
        checkBox = view.findViewById(R.id.cb);
        codeTxt.setOnClickListener(this);
        Button btn = view.findViewById(R.id.btn_next);
        btn.setOnClickListener(this);
        // Fires the is_code_register query at once; its reply arrives later on a background thread
        // and then sets codeState and the code row's visibility.
        getLoginState();
        codeStateLayout = view.findViewById(R.id.code_state_layout);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.code) {
            // Spaces in the typed phone are stripped before the check, so '1 2 3' becomes '123'.
            phoneStr = phoneEt.getText().toString().replaceAll(" ", "");
            if (MyUtils.isMobile(phoneStr)) {
                // The countdown starts before the request is sent, so the button stays locked for
                // 60 seconds even if the request fails.
                countDownTime(codeTxt, 60 * 1000);
                getCode(phoneStr);
            } else {
                Toast.makeText(getContext(), "请输入正确的手机号", Toast.LENGTH_SHORT).show();
            }

        } else if (v.getId() == R.id.btn_next) {
            // The agreement box is checked first, so no phone check or request happens until it is
            // ticked.
            if (!checkBox.isChecked()) {
                Toast.makeText(getContext(), "同意协议后可登录", Toast.LENGTH_SHORT).show();
                return;
            }
            phoneStr = phoneEt.getText().toString().replaceAll(" ", "");
            if (!MyUtils.isMobile(phoneStr)) {
                Toast.makeText(getContext(), "请输入正确的手机号", Toast.LENGTH_SHORT).show();
                return;
            }
            String codeStr = codeEt.getText().toString();
            // With codeState 1 an empty code is refused locally; any other state sends whatever
            // was typed, an empty code included.
            if (codeState==1){
                if (StringUtils.isNotEmpty(codeStr)){
                    login(codeStr);
                }else {
                    Toast.makeText(getContext(), "验证码不能为空", Toast.LENGTH_SHORT).show();
                }
            }else {
                login(codeStr);
            }

        }


    }

    /**
     * Posts the login form with type 'code' and keeps the loading dialog up until a reply or a
     * failure arrives. mobile_type is brand/model followed by the OS release in full-width
     * parentheses, e.g. brand B, model M and release 10 give 'B/M（10）'.
     */
    private void login(String codeStr) {
        LoadingManager.showProgressDialog(getContext());
        String url = Url.BaseUrl + "login";
        // The default User-Agent is replaced by the one from MyUtils with a fixed suffix; the code
        // request and uploadLog do the same, getLoginState does not.
        String userAgent = MyUtils.getUserAgent(null, getContext());
        FormBody body = new FormBody.Builder()
                .add("phone", phoneStr)
                .add("channels_code", MyApplication.channelCode)
                .add("type", "code")
                .add("code", codeStr)
                .add("mobile_type",android.os.Build.BRAND + "/" + android.os.Build.MODEL+"（"+ android.os.Build.VERSION.RELEASE+"）")
                .build();

        Request request = new Request.Builder()
                .url(url)
                .removeHeader("User-Agent")
                .addHeader("User-Agent", userAgent + "Zuyu_Android")
                .post(body)
                .build();
        OkHttpClient client = new OkHttpClient();
        // enqueue returns at once; both callbacks run on an OkHttp worker thread, not the main
        // thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("----------->", "onFailure: " + e.getMessage());
                // A network failure only dismisses the dialog; the user sees no message.
                LoadingManager.dismissProgressDialog();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The dialog is dismissed before the body is read, so it closes even when parsing
                // throws.
                LoadingManager.dismissProgressDialog();
                // The user may have left the screen before the answer came: then there is nothing
                // left to show it on.
                final Activity activity = getActivity();
                try {

                    // The body is read before the activity check, so the reply is consumed and
                    // logged even when the screen is gone.
                    String str = response.body().string();
                    Log.e("----------->", str);
                    if (activity == null) {
                        return;
                    }
                    TokenBean tokenBean = GsonUtils.GsonToBean(str, TokenBean.class);
                    if (tokenBean != null) {
                        // A nonzero code is a refusal: the server's msg is toasted and nothing is
                        // stored.
                        if (tokenBean.getCode() != 0) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(activity, tokenBean.getMsg(), Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else {
                            // Code 0 with null data does nothing, leaving the user on this screen
                            // with no message.
                            if (tokenBean.getData() != null) {
                                ShareInstall.getInstance().reportRegister(new OnReportRegisterListener() {
                                    @Override
                                    public void onSuccess() {
                                        Log.e("shareinstall", "reportRegister onSuccess");
                                    }

                                    @Override
                                    public void onError() {
                                        Log.e("shareinstall", "reportRegister onError");
                                    }
                                });
                                // The token is kept both in the MyApplication static field for
                                // this process and in SPUtils storage; the phone saved is the one
                                // typed here, not one from the reply.
                                MyApplication.token = tokenBean.getData().getVid();
                                MyApplication.phone = phoneStr;
                                SPUtils.putValue(activity, "token", tokenBean.getData().getVid());
                                SPUtils.putValue(activity, "phone", phoneStr);
                                // Because the host is finished, Back from the home screen does not
                                // return to this login screen.
                                activity.startActivity(new Intent(activity, HomeActivity.class));
                                activity.finish();
                            }
                        }
                    }

                } catch (Exception e) {
                    // Parse errors and a null body both land here and are shown as the exception's
                    // message.
                    e.printStackTrace();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Asks the server to send a code to the given phone, signed with the current second. Only a
     * reply with code 0 is shown, as a toast of its msg; other codes pass silently. If handling
     * the reply throws, the raw body is sent to uploadLog.
     */
    private void getCode(String phoneStr) {
        LoadingManager.showProgressDialog(getContext());
        String url = Url.BaseUrl + "get_code_new";

        String userAgent = MyUtils.getUserAgent(null, getContext());
        // One clock read, so the time sent and the sign use the same second.
        long time = System.currentTimeMillis() / 1000;
        // The sign is md5Decode32 of the phone, then the time digits, then md5Decode32 of those
        // time digits, all joined as strings: for phone P and time T the input is P + T +
        // md5Decode32(T).
        FormBody body = new FormBody.Builder()
                .add("phone", phoneStr)
                .add("time", "" + time)
                .add("sign", Tools.md5Decode32(phoneStr + time + Tools.md5Decode32("" + time)))
                .build();

        Request request = new Request.Builder()
                .url(url)
                .removeHeader("User-Agent")
                .addHeader("User-Agent", userAgent + "Zuyu_Android")
                .post(body)
                .build();
        OkHttpClient client = new OkHttpClient();
        client.newCall(request).enqueue(new Callback() {


            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("----------->", "onFailure: " + e.getMessage());
                LoadingManager.dismissProgressDialog();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                LoadingManager.dismissProgressDialog();
                final Activity activity = getActivity();
                // Starts empty so uploadLog still gets a value when reading the body itself
                // throws.
                String str = "";
                try {

                    str = response.body().string();
                    Log.e("----------->", str);
                    CodeBean codeBean = GsonUtils.GsonToBean(str, CodeBean.class);
                    if (codeBean != null) {
                        if (codeBean.getCode() == 0) {
                            if (activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(activity, codeBean.getMsg(), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }

                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    // Runs right after the toast is posted, still on this worker thread.
                    uploadLog(str);

                }
            }
        });

    }


    /**
     * The running countdown, or null when none runs; kept so onFinish and onDestroy can cancel it.
     */
    CountDownTimer countDownTimer;

    //倒计时
    private void countDownTime(final TextView smsView, int time) {
        // Ticks once a second; each tick locks the view and shows whole seconds left, e.g. 42800
        // ms left shows as 42 because the division truncates.
        countDownTimer = new CountDownTimer(time, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                smsView.setClickable(false);
                String value = millisUntilFinished / 1000 + "秒";
                smsView.setText(value);
            }

            @Override
            public void onFinish() {
                // At the end the view shows a retry label and takes clicks again.
                smsView.setText("重新获取");
                smsView.setClickable(true);
                // Clearing the field here lets onDestroy skip a timer that has already ended.
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                    countDownTimer = null;
                }
            }
        }.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling here stops further ticks from writing to the code view after the fragment is
        // destroyed.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    /**
     * Sends a failed reply body and the phone field's text to the androidLog endpoint. No dialog
     * is shown, and both outcomes are only logged. The phone is taken straight from the field,
     * spaces included.
     */
    private void uploadLog(String log) {
        String url = Url.BaseUrl + "androidLog";

        String userAgent = MyUtils.getUserAgent(null, getContext());
        FormBody body = new FormBody.Builder()
                .add("log", log)
                .add("phone", phoneEt.getText().toString())
                .build();

        Request request = new Request.Builder()
                .url(url)
                .removeHeader("User-Agent")
                .addHeader("User-Agent", userAgent + "Zuyu_Android")
                .post(body)
                .build();
        OkHttpClient client = new OkHttpClient();
        client.newCall(request).enqueue(new Callback() {


            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("----------->", "onFailure: " + e.getMessage());

            }


            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.e("----------->", "response: " + response.toString());
            }
        });
    }

    /**
     * Posts the channel code to is_code_register to learn whether this channel needs an SMS code.
     * Unlike the other requests here it sets no User-Agent and shows no dialog.
     */
    private void getLoginState() {
        String url = Url.BaseUrl + "is_code_register";
        FormBody body = new FormBody.Builder()
                .add("channels_code", MyApplication.channelCode)
                .build();

        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        OkHttpClient client = new OkHttpClient();
        client.newCall(request).enqueue(new Callback() {


            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("----------->", "onFailure: " + e.getMessage());

            }


            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String str = response.body().string();
                Log.e("----------->",str);
                try {
                    CodeBean codeBean = GsonUtils.GsonToBean(str, CodeBean.class);
                    if (codeBean!=null){
                        // codeState is written on this worker thread and read on the UI thread, in
                        // the Runnable below and in onClick.
                        codeState = codeBean.getCode();
                        Log.e("------>","--------->codeState="+codeState);
                        // requireNonNull throws once the fragment has left its activity; the catch
                        // below swallows that, so the code row stays as it was.
                        Objects.requireNonNull(getActivity()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // State 1 shows the code row; any other value hides it.
                                if (codeState==1){
                                    codeStateLayout.setVisibility(View.VISIBLE);
                                }else {
                                    codeStateLayout.setVisibility(View.GONE);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * Fills the agreement line with two tappable titles, each opening its own web screen. Spans
     * are placed by indexOf over the joined text: the lead-in is 10 characters and each title 6,
     * so the first span covers 10 to 16 and the second 16 to 22.
     */
    public void setSpannableString(TextView textView) {
        String agreement1 = "点击按钮，即表示同意";
        String agreement2 = "《注册协议》";
        String agreement2_2 = "《隐私协议》";
        String text = agreement1 + agreement2 + agreement2_2;
        SpannableString spannableString = new SpannableString(text);
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                // Both links are drawn in protocol_color on top of the default link styling.
                ds.setColor(getContext().getResources().getColor(R.color.protocol_color));
                // 去掉下划线
                ds.setUnderlineText(false);
            }

            @Override
            public void onClick(@NonNull View widget) {
                startActivity(new Intent(getContext(), WebActivity.class));
            }
        }, text.indexOf(agreement2), text.indexOf(agreement2) + agreement2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getContext().getResources().getColor(R.color.protocol_color));
                // 去掉下划线
                ds.setUnderlineText(false);
            }

            @Override
            public void onClick(@NonNull View widget) {
                startActivity(new Intent(getContext(), WebActivity2.class));
            }
        }, text.indexOf(agreement2_2), text.indexOf(agreement2_2) + agreement2_2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        textView.setText(spannableString);
        // Without LinkMovementMethod the TextView would not pass taps on to the ClickableSpans.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
