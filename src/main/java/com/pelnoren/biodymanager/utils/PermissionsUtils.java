/*
 * Wraps Android runtime permission requests in a chained builder bound to one AppCompatActivity or
 * support Fragment. request() records which named permissions are currently denied, and which of
 * those the platform says need a rationale. The on… setters store callbacks. startRequest() either
 * reports that everything is granted or asks the system for the missing permissions under a
 * request code. The host must forward its own onRequestPermissionsResult to the same object, so
 * that a denial or the all-granted callback fires. request() has to run before startRequest(),
 * which reads the lists it fills.
 */
package com.pelnoren.biodymanager.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/***
 * use
 *
 PermissionsUtils.with(this)
 .request(PermissionsUtils.appPermissions)
 .onAllPermGranted(this::showUi)
 .onRequestRationale(permission -> {
 Log.e(TAG, "requestRationale");
 })
 .onPermDenied(() -> {
 Log.e(TAG, "permDenied");
 })
 .startRequest(50);
 */

public final class PermissionsUtils {

    /**
     * The set passed to request() in the class's usage example; each is checked against the app's
     * current grants.
     */
    public static final String[] appPermissions = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_PHONE_STATE
            //目前所要用的app运行权限
    };

    //---------------------检查是否需要有权限--------------------//
    public boolean shouldAskForRuntimePermission() {
        // Runtime prompts exist only from API 23 (M); on older devices these permissions are
        // granted at install time.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    //---------------------对与权限的几种状态针对的回调--------------------//
    public interface PermDenied {
        void call();
    }

    //---------------------为了获取所有的权限回调--------------------//
    public interface AllPermGranted {
        void call();
    }

    //---------------------该权限之前被拒绝过，现在还需要申请--------------------//
    public interface RequestRationale {
        /**
         * Receives the first denied permission that request() flagged as needing an explanation.
         */
        void call(String permission);
    }

    //---------------------requestPermission回调接口实现，返回android原生的requestPermssion的时间--------------------//
    public interface PermResult {
        void onRequestPermissionsResult(int requestCode,
                                        @NonNull String[] permissions,
                                        @NonNull int[] grantResults);
    }


    //---------------------静态方法实现--------------------//
    public static PermissionRequest with(AppCompatActivity appCompatActivity) {
        // Each call starts a fresh request, so lists and callbacks are never shared between
        // requests.
        return new PermissionRequest(appCompatActivity);
    }

    public static PermissionRequest with(Fragment fragment) {
        return new PermissionRequest(fragment);
    }

    //---------------------权限请求类--------------------//
    public static class PermissionRequest {
        /**
         * Set by startRequest and compared in onRequestPermissionsResult, so results for other
         * request codes are ignored.
         */
        private int reqCode;
        /**
         * Exactly one of fragment and appCompatActivity is set, by the constructor used;
         * getContext and startRequest choose between them by null checks.
         */
        private Fragment fragment;
        @Nullable
        private AllPermGranted allPermGranted;
        @Nullable
        private RequestRationale requestRationale;
        @Nullable
        private PermDenied permDenied;
        private String[] permissionNames;
        /**
         * Filled by request() and never cleared, so calling request() twice, or passing a name
         * twice, adds the same permission again.
         */
        private List<String> permissionToRequest = new ArrayList<>();
        /**
         * Subset of permissionToRequest that the platform reported as previously refused and worth
         * explaining.
         */
        private List<String> permissionToRequestRationale = new ArrayList<>();
        private AppCompatActivity appCompatActivity;

        PermissionRequest(@NonNull AppCompatActivity appCompatActivity) {
            this.appCompatActivity = appCompatActivity;
        }

        PermissionRequest(@NonNull Fragment fragment) {
            this.fragment = fragment;
        }

        /**
         * @param permissionNames 需要检查的权限，未授予的加入待申请列表
         */
        public PermissionRequest request(@NonNull String... permissionNames) {
            this.permissionNames = permissionNames;//缓存运行时所需权限
            for (String perm : this.permissionNames) {
                if (ContextCompat.checkSelfPermission(getContext(), perm) == PackageManager.PERMISSION_DENIED) {
                    permissionToRequest.add(perm);
                }
            }//收集尚未授予的权限
            for (String permission : permissionToRequest) {
                // The Activity method is platform API 23, hence the version guard on that path
                // only.
                if (appCompatActivity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                        appCompatActivity.shouldShowRequestPermissionRationale(permission)) {
                    permissionToRequestRationale.add(permission);
                }
                if (fragment != null && fragment.shouldShowRequestPermissionRationale(permission)) {
                    permissionToRequestRationale.add(permission);
                }
            }//收集需要向用户说明理由的权限
            return this;
        }

        /**
         * @param allPermGranted 当所有用户的权限收集全部发放时回调
         * @order 运行时权限许可成功， 继续做界面初始化等操作
         */
        public PermissionRequest onAllPermGranted(AllPermGranted allPermGranted) {
            this.allPermGranted = allPermGranted;
            return this;
        }

        /**
         * @param requestRationale 请求收集本次请求权限
         * @order 请求需要去授权的权限
         */
        public PermissionRequest onRequestRationale(RequestRationale requestRationale) {
            this.requestRationale = requestRationale;
            return this;
        }

        /**
         * @param permDenied 请求拒绝之后的回调
         * @order 如果app请求用户新权限被用户拒绝
         */
        public PermissionRequest onPermDenied(PermDenied permDenied) {
            this.permDenied = permDenied;
            return this;
        }

        /**
         * @param reqCode 启动申请权限：申请原生权限
         */
        public PermissionRequest startRequest(int reqCode) {
            this.reqCode = reqCode;
            // When nothing is missing and a grant callback is set, it fires at once and no system
            // dialog appears, so no result callback follows.
            if (permissionToRequest.size() == 0 && allPermGranted != null) {
                allPermGranted.call();
            } else {
                // Only the still-denied permissions are asked for, not all of permissionNames.
                String[] newPermissions = permissionToRequest.toArray(new String[0]);
                if (appCompatActivity != null) {
                    ActivityCompat.requestPermissions(appCompatActivity, newPermissions, this.reqCode);
                } else {
                    // On this path the system delivers results to the fragment's
                    // onRequestPermissionsResult, which must call the method below.
                    fragment.requestPermissions(newPermissions, this.reqCode);
                }
            }
            return this;
        }

        /***
         * 申请权限之后的结果回调
         * @order 权限回调
         */
        public void onRequestPermissionsResult(int requestCode,
                                               @NonNull String[] permissions,
                                               @NonNull int[] grantResults) {
            // A different request code means another request's results, which are ignored. Empty
            // arrays mean the request was interrupted, which counts as cancelled.
            if (reqCode != requestCode || grantResults.length == 0) return;
            // Example: with permissions [COARSE, FINE] and grants [GRANTED, DENIED], index 1 is
            // denied. requestRationale gets FINE if FINE was flagged and a handler is set;
            // otherwise permDenied runs. Nothing else is reported.
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    if ((this.permissionToRequestRationale.contains(permissions[i])) && (this.requestRationale != null)) {
                        this.requestRationale.call(permissions[i]);
                    } else if (this.permDenied != null) {
                        this.permDenied.call();
                    }
                    // Stops at the first denial, so later results are not examined and
                    // allPermGranted is never called for this result.
                    return;
                }
            }
            // Reached only when no result was denied.
            if (this.allPermGranted != null) {
                this.allPermGranted.call();
            }
        }

        private Context getContext() {
            // A support Fragment's getContext() is null when it is not attached, so request() must
            // be called while it is attached.
            return appCompatActivity != null ? appCompatActivity : fragment.getContext();
            //如果被引用的是app那么就返回app
        }
    }
}
