/*
 * Runs an email password-reset screen. The user requests a verification code, then submits it with
 * a new password; a successful reset stores the returned user and logs in. onClick sends taps to
 * handleGetVerification or handleFindPass. The code request starts a one-second Timer whose ticks
 * post the remaining seconds to handler, which shows the countdown on the code button. A 0 message
 * re-enables the button, cancels the Timer and resets count to 60. The Timer, count and handler
 * are shared by the request path, the server callback, onPause and onDestroy.
 */
package com.zaldelio.sdk.fragments.accounts;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zaldelio.sdk.TBLOnPageChangeListener;
import com.zaldelio.sdk.assistants.MD5;
import com.zaldelio.sdk.assistants.TBLParamsMap;
import com.zaldelio.sdk.componets.TBLBaseFragment;
import com.zaldelio.sdk.configs.TBLConstants;
import com.zaldelio.sdk.db.UserDBManager;
import com.zaldelio.sdk.models.TBLResponseModel;
import com.zaldelio.sdk.models.TBLUserModel;
import com.zaldelio.sdk.utils.JsonUtils;
import com.zaldelio.sdk.utils.ReportTool;
import com.zaldelio.sdk.utils.Tools;
import com.zaldelio.sdk.utils.VolleyUtils;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class TBLFindPassMailFragment extends TBLBaseFragment implements View.OnClickListener {

    /**
     * Shared error line: every action first clears it, and each validation or server failure
     * writes its message here.
     */
    private TextView tblWrongTips;
    private TextView tblFindPassMailBackBtn;
    private EditText tblFindPassMailAccountEt;
    private EditText tblFindPassMailVrificationEt;
    private TextView tblFindPassMailVrificationBtn;
    private EditText tblFindPassMailNewPassEt;
    private EditText tblFindPassMailPassConfirmEt;
    private TextView  tblFindPassMailBtn;

    /**
     * Seconds left in the resend countdown; the timer thread posts it and then decrements it, and
     * handler restores it to 60 on a 0 message.
     */
    private int count = 60;
    /**
     * Replaced on each code request; handler's 0 branch and onPause cancel it.
     */
    private Timer timer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is found by resource name through getLayoutId, so the name must match the
        // resource.
        View rootView = inflater.inflate(getLayoutId("fragment_tbl_find_pass_mail"), container, false);
        initView(rootView);
        initData();
        ReportTool.report(getActivity(), TBLConstants.CODE_PWD_RESET_MAIL, TBLConstants.COMPONENT_PWD_RESET_MAIL, TBLConstants.ACTION_VIEW);
        return rootView;
    }

    private void initView(View view) {
        tblWrongTips = getViewbyId(view, "tbl_find_pass_mail_wrong_tips");
        tblFindPassMailBackBtn = getViewbyId(view, "tbl_find_pass_mail_back");
        tblFindPassMailAccountEt = getViewbyId(view, "tbl_find_pass_mail_account");
        tblFindPassMailVrificationEt = getViewbyId(view, "tbl_find_pass_mail_vrification");
        tblFindPassMailVrificationBtn = getViewbyId(view, "tbl_find_pass_mail_vrification_btn");
        tblFindPassMailNewPassEt = getViewbyId(view, "tbl_find_pass_mail_new_pass");
        tblFindPassMailPassConfirmEt = getViewbyId(view, "tbl_find_pass_mail_pass_confirm");
        tblFindPassMailBtn = getViewbyId(view, "tbl_find_pass_mail_btn");

        tblFindPassMailBackBtn.setOnClickListener(this);
        tblFindPassMailVrificationBtn.setOnClickListener(this);
        tblFindPassMailBtn.setOnClickListener(this);
    }

    private void initData() {

    }

    @Override
    public void onClick(View v) {
        // Views are compared by identity, so only the three views registered in initView reach a
        // branch.
        if (v == tblFindPassMailBackBtn) {
            if (pageChangeListener != null) {
                pageChangeListener.onPageChange(TBLOnPageChangeListener.PAGE_POP, null);
            }
        } else if (v == tblFindPassMailVrificationBtn) {
            handleGetVerification();
        } else if (v == tblFindPassMailBtn) {
            handleFindPass();
        }
    }

    private void handleGetVerification() {
        // Made visible and emptied before validation so an earlier message never stays beside a
        // new result.
        tblWrongTips.setVisibility(View.VISIBLE);
        tblWrongTips.setText("");

        String mail = tblFindPassMailAccountEt.getText().toString();

        if (TextUtils.isEmpty(mail)) {
            tblWrongTips.setText("请输入邮箱账号");
            return;
        }
        if (!Tools.checkEmail(mail)) {
            tblWrongTips.setText("邮箱号格式不正确");
            return;
        }
        // Disabled before the request so further taps cannot start a second Timer while one counts
        // down.
        tblFindPassMailVrificationBtn.setEnabled(false);
        timer = new Timer();
        // Delay 0 and period 1000 ms mean the first tick posts 60 at once, then 59, 58 and so on,
        // until the 61st tick, about 60 seconds later, posts 0 and the button resets.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread, so it only posts a message and leaves the view to
                // handler; the post-decrement sends the current value, then lowers it.
                handler.sendEmptyMessage(count--);
            }
        }, 0, 1000);
        Tools.sendVcode(getActivity(), "mail", mail, "reset", supplierId, supplierKey, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                //获取验证码回调
                hideLoading();
                TBLResponseModel responseModel = JsonUtils.json2ResponseModel(jsonObject);
                // Any code other than 1 is a failure: the server message is shown and a 0 message
                // ends the countdown early so the user can ask again.
                if (responseModel.code != 1) {
                    tblWrongTips.setText(responseModel.msg);
                    handler.sendEmptyMessage(0);
                }
                ReportTool.report(getActivity(), TBLConstants.CODE_REG_MAIL_CAPTCHA, TBLConstants.COMPONENT_REG_MAIL_CAPTCHA, TBLConstants.ACTION_CLICK, responseModel.code);
            }
        });
    }


    /**
     * Checks run in a fixed order and stop at the first failure, so only one message shows; an
     * empty code with mismatched passwords reports only the missing code.
     */
    private void handleFindPass() {
        tblWrongTips.setVisibility(View.VISIBLE);
        tblWrongTips.setText("");
        String mail = tblFindPassMailAccountEt.getText().toString();
        String vcode = tblFindPassMailVrificationEt.getText().toString();
        String newPass = tblFindPassMailNewPassEt.getText().toString();
        String confrimPass = tblFindPassMailPassConfirmEt.getText().toString();
        if (TextUtils.isEmpty(mail)) {
            tblWrongTips.setText("请输入邮箱账号");
            return;
        }
        if (!Tools.checkEmail(mail)) {
            tblWrongTips.setText("邮箱号格式不正确");
            return;
        }
        if (TextUtils.isEmpty(vcode)) {
            tblWrongTips.setText("请输入验证码");
            return;
        }
        if (TextUtils.isEmpty(newPass)) {
            tblWrongTips.setText("请输入密码");
            return;
        }
        // A true result from Tools.checkPwdLen rejects the password and shows the hint from
        // Tools.pwdLenWrongTips.
        if (Tools.checkPwdLen(newPass)) {
            tblWrongTips.setText(Tools.pwdLenWrongTips());
            return;
        }
        if (TextUtils.isEmpty(confrimPass)) {
            tblWrongTips.setText("请输入确认密码");
            return;
        }
        if (!newPass.equals(confrimPass)) {
            tblWrongTips.setText("两次密码不一致");
            return;
        }

        TBLParamsMap<String, String> params = new TBLParamsMap<>();
        params.put("vcode", vcode);
        params.put("pp", mail);
        // Both passwords are sent as MD5.encode digests, not as typed text.
        params.put("pwd", MD5.encode(newPass));
        params.put("repwd", MD5.encode(confrimPass));
        params.setBaseParams(getActivity(), params, gId, supplierId, transgerParams.frm, transgerParams.fdata);
        // setSign is called after every field is put, using supplierKey.
        params.setSign(params, supplierKey);
        showLoading();
        VolleyUtils.getInstance(getActivity()).getJsonDatas("https://login.example/user/resetpwd/", params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                hideLoading();
                handleFindPassResponse(jsonObject);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                hideLoading();
                // Volley network or HTTP errors land here, and only a generic retry message is
                // shown.
                tblWrongTips.setText("重置密码失败,稍后再试");
            }
        });

    }

    private void handleFindPassResponse(JSONObject jsonObject) {
        TBLResponseModel responseModel = JsonUtils.json2ResponseModel(jsonObject);
        // A code of 1 carries the user in data, and loginStartGame runs only if saving that user
        // locally succeeds; if the save fails, user.mutk is logged out, an error is reported and
        // the login page is requested.
        if (responseModel.code == 1) {
            TBLUserModel user = JsonUtils.qkJson2UserModel(responseModel.data);
            boolean success = UserDBManager.getInstance(getActivity()).saveOrUpdateUser(user);
            if (success) {
                loginStartGame(responseModel.code, user.uid, user.access_token, "");
            } else {
                logout(user.mutk);
                ReportTool.report(getActivity(), TBLConstants.CODE_PWD_RESET_MAIL, TBLConstants.COMPONENT_PWD_RESET_MAIL, TBLConstants.ACTION_ERROR, TBLConstants.ERROR_CODE_FIND_MAIL);
                if (pageChangeListener != null) {
                    pageChangeListener.onPageChange(TBLOnPageChangeListener.PAGE_LOGIN, null);
                }
            }
        } else {
            tblWrongTips.setText(responseModel.msg);
        }
        // Reported for every parsed response, success or not, with the server code.
        ReportTool.report(getActivity(), TBLConstants.CODE_PWD_RESET_MAIL, TBLConstants.COMPONENT_PWD_RESET_MAIL, TBLConstants.ACTION_CLICK, responseModel.code);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears all inputs so a password or code is not left filled in when the page comes back.
        tblWrongTips.setText("");
        tblFindPassMailAccountEt.setText("");
        tblFindPassMailVrificationEt.setText("");
        tblFindPassMailNewPassEt.setText("");
        tblFindPassMailPassConfirmEt.setText("");
        // timer is non-null only after at least one code request.
        if (timer != null) {
            timer.cancel();
            // 立即复位验证码按钮和倒计时
            handler.removeCallbacksAndMessages(null);
            // Queued ticks are dropped first, then dispatchMessage runs handleMessage
            // synchronously with 0, so the button is re-enabled and count is 60 before onPause
            // returns.
            handler.dispatchMessage(handler.obtainMessage(0));
        }
    }

    @Override
    public void onDestroy() {
        // Removes pending countdown messages so none reach the views after the fragment is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 0 comes from the final tick, a failed code response or onPause, and each of them
            // re-enables the button and restores count for the next request.
            if (msg.what == 0) {
                tblFindPassMailVrificationBtn.setEnabled(true);
                tblFindPassMailVrificationBtn.setText("获取验证码");
                timer.cancel();
                count = 60;
            } else
                tblFindPassMailVrificationBtn.setText(msg.what + "秒");
        }
    };
}
