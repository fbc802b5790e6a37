// Stand-in for Play Billing's Purchase (see BillingClient): the store's signed JSON and its fields.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class Purchase {
    private final String json;
    private final String signature;
    private final JSONObject fields;
    /**
     * Mutable here, since acknowledgePurchase sets it, whereas a Play Billing Purchase never
     * changes once made.
     */
    volatile boolean acknowledged;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.json = jsonPurchaseInfo;
        this.signature = signature;
        this.fields = new JSONObject(jsonPurchaseInfo);
        this.acknowledged = fields.optBoolean("acknowledged", false);
    }

    public List<String> getProducts() {
        List<String> out = new ArrayList<>();
        JSONArray ids = fields.optJSONArray("productIds");
        if (ids != null) for (int i = 0; i < ids.length(); i++) out.add(ids.optString(i));
        else if (fields.has("productId")) out.add(fields.optString("productId"));
        return out;
    }

    public String getOriginalJson() { return json; }

    public String getSignature() { return signature; }

    public String getPurchaseToken() { return fields.optString("purchaseToken", fields.optString("token")); }

    public boolean isAcknowledged() { return acknowledged; }
}
