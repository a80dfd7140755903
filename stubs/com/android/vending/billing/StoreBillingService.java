/*
 * Unlike the Play Store's service, this stub keeps purchases only in memory for its own lifetime,
 * and it ignores the API version, package name, type, payload and continuation token it is given.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Stand-in for the Play Store's billing service. No store exists here: it answers unpaid, and
 * its purchase screen answers "cancelled", unless a test itself calls setAnswerPaid(true). It
 * knows no sku of its own: it sells the one the app asks for.
 */
public class StoreBillingService extends IInAppBillingService.Stub {
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String STORE_PACKAGE = "com.android.vending";
    private static final String PURCHASE_ACTION = "com.android.vending.billing.PURCHASE";
    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    private final Context context;
    private final ArrayList<String> ownedSkus = new ArrayList<>();
    private boolean answerPaid;

    public StoreBillingService(Context context) {
        this.context = context;
    }

    /** Only a test's own call makes the purchase screen answer paid. */
    public void setAnswerPaid(boolean answerPaid) {
        this.answerPaid = answerPaid;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String sku : ownedSkus) {
            data.add(purchaseData(sku));
            signatures.add(signature(sku));
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(ownedSkus));
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Intent purchase = new Intent(PURCHASE_ACTION).setPackage(STORE_PACKAGE).putExtra("sku", sku);
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, purchase, PendingIntent.FLAG_UPDATE_CURRENT));
        return bundle;
    }

    /** The purchase screen's answer to the intent that BUY_INTENT starts. */
    public Instrumentation.ActivityResult purchaseScreenResult(Intent purchase) {
        Intent answer = new Intent();
        if (!answerPaid) {
            answer.putExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_USER_CANCELED);
            return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, answer);
        }
        String sku = purchase.getStringExtra("sku");
        ownedSkus.add(sku);
        answer.putExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        answer.putExtra("INAPP_PURCHASE_DATA", purchaseData(sku));
        answer.putExtra("INAPP_DATA_SIGNATURE", signature(sku));
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, answer);
    }

    private String purchaseData(String sku) {
        // Holds only productId, where the Play Store's purchase data also carries fields such as
        // orderId, purchaseToken and purchaseTime.
        return "{\"productId\": " + JSONObject.quote(sku) + "}";
    }

    private String signature(String sku) {
        // A hex string of the data's hash code, not the Base64 RSA signature the Play Store
        // returns.
        return Integer.toHexString(purchaseData(sku).hashCode());
    }
}
