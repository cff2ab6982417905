/*
 * Runs the launch screen that checks for updates before starting the game activity. getResource
 * fetches a server list into mServerBean. downloadUpdateJson then fetches update_json.json from
 * that server's update folder, and checkUpdateJson parses it. checkUpdateApk decides whether to
 * install or download a newer APK, or to verify or download libMyGame.so; nextSence opens
 * AppActivity once the .so file exists. Most failures end in showErrorDialog, whose confirm button
 * restarts from getResource, while debug builds skip the dialog and go straight on.
 */
package org.cocos2dx.cpp;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.quanoren.dzybx.Constant;
import com.quanoren.dzybx.R;
import com.quanoren.dzybx.bean.ServerBean;
import com.quanoren.dzybx.bean.UpdateBean;
import com.quanoren.dzybx.http.HttpUtil;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.cocos2dx.download.DownloadListener;
import org.cocos2dx.download.OkDownload;
import org.cocos2dx.md5.Md5Util;
import org.cocos2dx.widget.CqProgressBar;

public class SplashActivity extends Activity {
    /**
     * Name of the native library file kept in the app's private files directory; its presence is
     * what nextSence requires before launching AppActivity.
     */
    public static final String SO_NAME = "libMyGame.so";
    /**
     * File name under the private files directory where a downloaded APK is stored and later
     * reopened by checkUpdateApk and installApk.
     */
    private static final String LOCAL_APK_NAME = "xlss-mlcs-latest-release.apk";
    private static final String UPDATE_JSON = "update_json.json";
    /**
     * Folder appended to the server base URL for the update JSON, the APK and the .so file alike.
     */
    private static final String UPDATE_FILE_PATH = "update/";
    private CqProgressBar mProgress;
    /**
     * Server list parsed by getResource; getDownloadUrl and nextUrl on it pick the base URL that
     * every later download uses, and it stays null until a response parses.
     */
    private ServerBean mServerBean;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        mProgress = findViewById(R.id.loading_bar);
        Log.i("SplashActivity", "onCreate");
        // Starts the update chain; every later step runs from network or download callbacks.
        getResource();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i("SplashActivity", "onNewIntent");
        // Skips the server-list fetch and reuses mServerBean; if it is still null this ends in the
        // error dialog.
        downloadUpdateJson();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the call in onPause so the analytics library can time the session.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    void getResource() {
        HttpUtil.getResource(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("SplashActivity", "getResource onFailure: " + e.getMessage());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showErrorDialog();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read here on OkHttp's background thread, and only the parsing and
                // dialog work is posted to the main thread.
                final String s = response.body().string();
                Log.d("SplashActivity", "getResource onResponse: " + s);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Gson gson = new Gson();
                        try {
                            mServerBean = gson.fromJson(s, ServerBean.class);
                        } catch (JsonParseException e) {
                            // Malformed JSON is treated like a missing list, so both cases reach
                            // the same error dialog.
                            mServerBean = null;
                        }
                        if (mServerBean == null || mServerBean.Data == null) {
                            showErrorDialog();
                        } else {
                            // Debug-server builds discard the received list and use a single
                            // development entry instead.
                            if (Constant.IsDebugServer) {
                                mServerBean.Data.clear();
                                ServerBean.UrlBean urlBean = new ServerBean.UrlBean();
                                urlBean.url = "http://resources.example/myResourceDEV/";
                                mServerBean.Data.add(urlBean);
                            }
                            // nextUrl is called once before the first request, so the first
                            // download uses whatever entry it selects; its return value is ignored
                            // here.
                            mServerBean.nextUrl();
                            downloadUpdateJson();
                        }
                    }
                });

            }
        });
    }

    void startDownload(final UpdateBean bean) {
        if (mServerBean == null || TextUtils.isEmpty(mServerBean.getDownloadUrl())) {
            showErrorDialog();
            return;
        }
        final File file = new File(getFilesDir().getAbsolutePath(), SO_NAME);
        StringBuilder soUrl = new StringBuilder();
        soUrl.append(mServerBean.getDownloadUrl()).append(UPDATE_FILE_PATH);
        soUrl.append(bean.soUrl);
        Log.i("SplashActivity", "soUrl = " + soUrl.toString());
        OkDownload.get().download(soUrl.toString(), file.getAbsolutePath(), new DownloadListener() {
            @Override
            public void onPrepare() {
            }

            @Override
            public void onDownloading(long cur, long total) {
                // The float cast avoids integer division: 512 of 2048 bytes gives 0.25, times 100,
                // progress 25. The total comes from the update JSON, not from the listener's total
                // argument.
                int progress = (int) (((float) cur / bean.soTotalSize) * 100);
                mProgress.setProgress(progress);
            }

            @Override
            public void onSuccess(String s) {
                Log.i("SplashActivity", "startDownload onSuccess");
                // Size must match exactly, while the MD5 check applies only when the JSON supplies
                // a hash; a mismatched file is deleted so checkUpdateApk will not accept it on the
                // next pass.
                if (file.length() != bean.soTotalSize
                        || (!TextUtils.isEmpty(bean.soMd5) && !bean.soMd5.equals(Md5Util.getFlieMd5(file)))) {
                    Log.i("SplashActivity", "startDownload verify failed");
                    file.delete();
                    showErrorDialog();
                    return;
                }
                mProgress.setTips(getString(R.string.prepare_tip));
                nextSence();
            }

            @Override
            public void onFailed(String err) {
                Log.i("SplashActivity", "startDownload onFailed");
                showErrorDialog();
            }
        });

    }

    private void downloadUpdateJson() {
        if (mServerBean == null || TextUtils.isEmpty(mServerBean.getDownloadUrl())) {
            showErrorDialog();
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(mServerBean.getDownloadUrl()).append(UPDATE_FILE_PATH);
        sb.append(UPDATE_JSON);
        Log.i("SplashActivity", "downloadUpdateJson url = " + sb.toString());
        final File file = new File(getFilesDir().getAbsolutePath(), UPDATE_JSON);
        OkDownload.get().download(sb.toString(), file.getAbsolutePath(), new DownloadListener() {
            @Override
            public void onPrepare() {
            }

            @Override
            public void onDownloading(long cur, long total) {

            }

            @Override
            public void onSuccess(String s) {
                try {
                    Log.i("SplashActivity", "downloadUpdateJson onSuccess");
                    // The listener's string is used as the path of the saved file. Parsing and the
                    // whole APK and .so decision run inside this try, so any exception from them,
                    // including Gson syntax errors, shows the error dialog.
                    checkUpdateJson(s);
                } catch (Exception e) {
                    Log.i("SplashActivity", "downloadUpdateJson onException");
                    showErrorDialog();
                }
            }

            @Override
            public void onFailed(String err) {
                // On failure the next server is tried by recursion for as long as nextUrl returns
                // true; once it returns false the error dialog is shown.
                if (mServerBean != null && mServerBean.nextUrl()) {
                    Log.i("SplashActivity", "downloadUpdateJson onFailed retry");
                    downloadUpdateJson();
                } else {
                    Log.i("SplashActivity", "downloadUpdateJson onFailed error");
                    showErrorDialog();
                }
            }
        });
    }

    private void checkUpdateJson(String jsonPath) throws IOException {
        final File updateJson = new File(jsonPath);
        if (updateJson != null && updateJson.exists()) {
            Log.i("SplashActivity", "checkUpdateJson----");
            Gson gson = new Gson();
            FileReader fileReader = new FileReader(updateJson);
            BufferedReader bufferedReader = new BufferedReader(fileReader);
            // Only the first line is read, so the JSON must be written on a single line; a
            // multi-line file would give Gson an incomplete document.
            String s = bufferedReader.readLine();
            bufferedReader.close();
            // An empty file yields a null line, for which Gson returns null, and checkUpdateApk
            // turns that into the error dialog.
            UpdateBean updateBean = gson.fromJson(s, UpdateBean.class);
            checkUpdateApk(updateBean);
        } else {
            Log.i("SplashActivity", "checkUpdateJson onError");
            showErrorDialog();
        }
    }

    public void nextSence() {
        final File file = new File(getFilesDir().getAbsolutePath(), SO_NAME);
        // Debug builds launch the game even without the library; finish removes the splash screen
        // from the back stack.
        if (file.exists() || Constant.IsDebug) {
            Intent intent = new Intent(this, AppActivity.class);
            startActivity(intent);
            finish();
        } else {
            showErrorDialog();
        }
    }

    @Override
    public void onBackPressed() {
    }

    /**
     * Asks for external-storage write permission when it is not yet granted, with request code 11;
     * the rationale branch is empty, so the request is made either way, and any exception is only
     * printed.
     */
    private void checkPermission() {
        try {
            int hasWriteStoragePermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                }
                // 没有权限，向用户请求权限
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 11);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showErrorDialog() {
        // In debug builds no dialog appears; nextSence is called instead, which in debug always
        // starts AppActivity.
        if (Constant.IsDebug) {
            nextSence();
        } else {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setIcon(R.mipmap.ic_launcher);
            dialog.setTitle(R.string.tips_title);
            dialog.setMessage(R.string.download_error_tip);
            // Not cancelable, so the user must choose retry or quit.
            dialog.setCancelable(false);
            dialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mProgress.setVisibility(View.INVISIBLE);
                    // Retry restarts from the server-list fetch, not from the step that failed.
                    getResource();
                }
            });
            dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                    // Ends the whole process after finishing the activity.
                    System.exit(0);
                }
            });
            dialog.show();
        }
    }

    private void checkUpdateApk(final UpdateBean bean) {
        if (bean == null) {
            showErrorDialog();
            return;
        }
        try {
            PackageInfo curInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            final File localApk = new File(getFilesDir().getAbsolutePath(), LOCAL_APK_NAME);
            // Case order matters. Example with installed 10 and JSON 12: a cached APK at 11 is
            // deleted and 12 is downloaded, while a cached APK at 12 is installed directly. An
            // unreadable archive is deleted, and the installed version is compared next, which
            // here also leads to a download. A cached APK neither older than the JSON version nor
            // newer than the installed one is kept, and the check falls through.
            if (localApk.exists()) {
                PackageInfo localInfo = getPackageManager().getPackageArchiveInfo(localApk.getPath(),
                        PackageManager.GET_ACTIVITIES);
                if (localInfo == null) { // 内部存储apk不完整，删除
                    localApk.delete();
                } else if (localInfo.versionCode < bean.versionCode) { // 内部存储apk版本低，直接删除并下载最新版本
                    localApk.delete();
                    downloadApk(bean);
                    return;
                } else if (localInfo.versionCode > curInfo.versionCode) { // 安装内部存储apk
                    installApk();
                    return;
                }
            }
            // Reached only when no cached APK was acted on above.
            if (curInfo.versionCode < bean.versionCode) { // 需要更新
                downloadApk(bean);
                return;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If package info cannot be read, the APK step is skipped and the .so check still
            // runs.
            e.printStackTrace();
        }
        Log.i("SplashActivity", "checkUpdateSo----");
        final File localSo = new File(getFilesDir().getAbsolutePath(), SO_NAME);
        // The local library is reused only if its size matches and, when a hash is given, its MD5
        // matches; otherwise it is downloaded again to the same path.
        if (localSo.exists() && (TextUtils.isEmpty(bean.soMd5) || bean.soMd5.equals(Md5Util.getFlieMd5(localSo)))
                && localSo.length() == bean.soTotalSize) {
            nextSence();
        } else {
            startDownload(bean);
        }
    }

    private void downloadApk(final UpdateBean bean) {
        File file = new File(getFilesDir().getAbsolutePath(), LOCAL_APK_NAME);
        // Relies on mServerBean being set, which holds because this runs only from checkUpdateApk
        // after downloadUpdateJson has used it.
        String baseUrl = mServerBean.getDownloadUrl();
        String apkName = bean.apkUrl;
        OkDownload.get().download(baseUrl + UPDATE_FILE_PATH + apkName, file.getAbsolutePath(),
                new DownloadListener() {
                    @Override
                    public void onPrepare() {

                    }

                    @Override
                    public void onDownloading(long cur, long total) {
                        // Progress is scaled to the JSON's apkTotalSize, as in the .so download.
                        int progress = (int) (((float) cur / bean.apkTotalSize) * 100);
                        mProgress.setTips(getString(R.string.apk_downloading));
                        mProgress.setProgress(progress);
                    }

                    @Override
                    public void onSuccess(String s) {
                        mProgress.setTips(getString(R.string.prepare_tip));
                        installApk();
                    }

                    @Override
                    public void onFailed(String err) {
                        showErrorDialog();
                    }
                });
    }

    private void installApk() {
        File apkFile = new File(getFilesDir().getAbsolutePath(), LOCAL_APK_NAME);
        // Mode 604 gives the owner read and write and everyone else read, so the installer can
        // open the file in the private directory; a failed chmod is only printed.
        String[] commands = {"chmod", "604", apkFile.getAbsolutePath()};
        try {
            Runtime.getRuntime().exec(commands);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // From Android N, file URIs cannot be shared with other apps, so a FileProvider content
        // URI is used; its authority must match a provider declared as packageName.fileprovider.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri contentUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", apkFile);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        }
        startActivity(intent);
    }

}
