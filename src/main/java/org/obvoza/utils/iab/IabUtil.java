/*
 * Wraps the Google Play Billing client for one-time in-app purchases and subscriptions, turning
 * library response codes into IabUtilMode error objects and delivering outcomes to an IabHandler
 * on the main thread. Callers run Init to build a fresh BillingClient bound to an Activity, then
 * Connection to start the service link with bounded retries, then Purchase or Subscribe. Those
 * check readiness, look up product details, launch the billing flow and, once the launch succeeds,
 * remember the handler, product type and customize string in fields. The library later calls
 * onPurchasesUpdated, which acknowledges new purchases and reports them to that remembered
 * handler. getInstance hands out one shared instance, so these fields describe only the most
 * recent flow.
 */
package org.obvoza.utils.iab;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class IabUtil implements PurchasesUpdatedListener
{
    /**
     * Log tag, read only by showLog.
     */
    private final String TAG = "IabUtil";
    /**
     * Rebuilt on each Init with this object as its PurchasesUpdatedListener; every method checks
     * it for null, and Purchase, Subscribe and QueryPurchasesAsync also need isReady, which only
     * becomes true after Connection succeeds.
     */
    private BillingClient _billingClient;
    /**
     * Activity passed to launchBillingFlow; Init stores it even when null, and then
     * purchaseProduct and Subscribe only log and launch nothing.
     */
    private Activity _currActivity;
    /**
     * Handler for the flow currently shown; Purchase and Subscribe clear it first and set it only
     * once launchBillingFlow reports no error, so onPurchasesUpdated and handlePurchase report to
     * nobody until a flow has actually launched.
     */
    private IabHandler _currIabHandler;
    /**
     * INAPP or SUBS, set by Purchase or Subscribe and reused by the re-query in onPurchasesUpdated
     * and by the IabUtilMode built for a purchased item; Init resets it to an empty string.
     */
    private String _currProductType;
    /**
     * Caller's customize string from the launched flow, copied into the IabUtilMode handed to
     * onProductPurchased.
     */
    private String _currCustomize;
    /**
     * Shared by the chain of Connection calls made from the state listener; 0 after Init or after
     * a successful setup.
     */
    private int _connectionRetryCount;
    /**
     * With retries counted from 0, a failing service gets one initial attempt plus 3 retries, so 4
     * startConnection calls, before onBillingConnected(false).
     */
    private final int CONNECT_RETRY_MAX = 3;
    /**
     * False until SetIsShowLog(true) is called; gates every showLog call.
     */
    private boolean _isShowLog;

    /**
     * Bound to the main looper, so every IabHandler and consume callback posted through it runs on
     * the UI thread whatever thread the billing listener fired on.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private static IabUtil _instance;
    public IabUtil(){}
    /**
     * Lazily creates one shared instance; the constructor stays public, so separately constructed
     * objects keep their own client and state.
     */
    public static IabUtil getInstance(){
        if(_instance == null){
            _instance = new IabUtil();
        }
        return _instance;
    }

    //region Public

    //initialize billing
    public boolean Init(Activity activity, IabHandler iabHandler)
    {
        // Tears down any previous client and builds a new one for the activity but does not
        // connect; Connection must follow before Purchase or Subscribe can pass their isReady
        // checks. The result is true only when the activity is present and a handler was given;
        // with a null handler nothing is reported and false is returned even though the client was
        // built.
        showLog("初始化");

        IabUtilMode checkMode = new IabUtilMode();

        // A null activity records IERI001 and leaves any old client untouched.
        if(activity == null)
        {
            checkMode.errorCode = "IERI001";
            checkMode.errorMessage = IabUtilError.GetMessage(checkMode.errorCode);
        }
        else
        {
            // A ready old client has its connection ended before the reference is dropped, so the
            // replaced client's service connection is released.
            if(_billingClient != null) {
                //是否有準備好
                if (_billingClient.isReady()) {
                    //反註冊
                    _billingClient.endConnection();
                }
                _billingClient = null;
            }
            //私有變數無值時重新取值
            _billingClient = BillingClient
                    .newBuilder(activity)
                    .setListener(this)
                    .enablePendingPurchases() //參數決定是否為掛起交易
                    .build();
        }

        //設定為當前用
        _currActivity = activity;
        // Clears flow state from an earlier session so a late onPurchasesUpdated is not routed to
        // the previous caller's handler.
        _currIabHandler = null;
        _connectionRetryCount = 0;
        _currProductType = "";

        if(iabHandler != null) {
            //是否有錯誤訊息
            if (!checkMode.errorCode.isEmpty()){
                showLog("初始化 Error");

                // Posted rather than called directly, so the handler always runs on the main
                // thread even if Init was called elsewhere.
                handler.post(() ->
                {
                    iabHandler.onBillingInitialized(false);
                });

                return false;
            }

            showLog("初始化 Success");

            handler.post(() ->
            {
                iabHandler.onBillingInitialized(true);
            });

            return true;
        }else {
            return false;
        }
    }

    /**
     * False when Init has never built a client.
     */
    public boolean IsReady()
    {
        if(_billingClient != null) {
            return _billingClient.isReady();
        }else {
            return false;
        }
    }

    //connect to Google service
    public boolean Connection(IabHandler iabHandler)
    {
        // Reports onBillingConnected(true) at once when the client is already ready; otherwise
        // starts an asynchronous connection and returns true to mean only that the attempt began.
        // A null client posts onBillingConnected(false) and returns false; a ready client with a
        // null handler returns false with no callback.
        showLog("連線");

        IabUtilMode checkMode = new IabUtilMode();

        if(_billingClient != null)
        {
            if(_billingClient.isReady())
            {
                if (iabHandler != null){
                    showLog("連線 Success");

                    handler.post(() ->
                    {
                        iabHandler.onBillingConnected(true);
                    });

                    return true;
                }
                return false;
            }

            //實作 callback
            //初始化時呼叫方法執行
            _billingClient.startConnection(new BillingClientStateListener()
            {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    showLog("[onBillingSetupFinished] ResponseCode: " + billingResult.getResponseCode());

                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                    {
                        // Reset so a later drop or failure gets the full retry budget again.
                        _connectionRetryCount = 0;

                        if (iabHandler != null){
                            showLog("連線 Success");

                            handler.post(() ->
                            {
                                iabHandler.onBillingConnected(true);
                            });
                        }
                    }
                    else
                    {
                        // Trace: failures seen at counts 0, 1 and 2 each add one and retry; the
                        // failure seen at count 3 ends the chain. On this path the count is reset
                        // only when a handler exists.
                        if (_connectionRetryCount >= CONNECT_RETRY_MAX)
                        {
                            if (iabHandler != null){
                                _connectionRetryCount = 0;

                                showLog("連線 Error");

                                handler.post(() ->
                                {
                                    iabHandler.onBillingConnected(false);
                                });
                            }
                        }
                        else
                        {
                            _connectionRetryCount += 1;
                            Connection(iabHandler);
                        }
                    }
                }
                @Override
                public void onBillingServiceDisconnected() {
                    // A disconnect after a successful setup also retries through Connection, so a
                    // dropped service is reconnected up to 3 times before
                    // onBillingConnected(false); at the limit the count is reset whether or not a
                    // handler was given.
                    if (_connectionRetryCount >= CONNECT_RETRY_MAX)
                    {
                    	_connectionRetryCount = 0;
                        if (iabHandler != null){
                            handler.post(() ->
                            {
                                iabHandler.onBillingConnected(false);
                            });
                        }

                    }
                    else
                    {
                        if (_connectionRetryCount >= CONNECT_RETRY_MAX)
                        {
                            if (iabHandler != null){
                                _connectionRetryCount = 0;

                                showLog("連線 Error");

                                handler.post(() ->
                                {
                                    iabHandler.onBillingConnected(false);
                                });
                            }
                        }
                        else
                        {
                            _connectionRetryCount += 1;
                            Connection(iabHandler);
                        }
                    }
                }
            });

            // True here means the connection attempt was started, not that it succeeded.
            return true;
        }else
        {
            if (iabHandler != null){
                handler.post(() ->
                {
                    iabHandler.onBillingConnected(false);
                });
            }
            return false;
        }
    }

    //購買商品 (一次性)
    public boolean Purchase(String uid, String productid, IabHandler iabHandler, String customize)
    {
        //設定預設值
        _currIabHandler = null;
        // Validates the product id, client readiness and feature support, then consumes a matching
        // acknowledged purchase of the same product if one is owned and only afterwards starts the
        // purchase flow. A true result means this asynchronous chain began; the outcome arrives
        // later through the handler. With a null handler nothing is checked or started and false
        // is returned.
        _currProductType = BillingClient.ProductType.INAPP;

        IabUtilMode checkMode = new IabUtilMode();

        //檢查商品id是否填寫
        if(productid.isEmpty())
        {
            // The empty-id error is reported only once a handler is known to exist.
            checkMode.errorCode = "IER002";
            checkMode.errorMessage = IabUtilError.GetMessage("IER002");
        }

        if(iabHandler != null)
        {
            //是否有錯誤訊息存在
            if (!checkMode.errorCode.isEmpty())
            {
                handler.post(() ->
                {
                    iabHandler.onBillingError(checkMode);
                });

                return false;
            }

            if (_billingClient != null)
            {
                //是否有準備好
                if (_billingClient.isReady())
                {
                    //檢查裝置是否可以購買商品
                    BillingResult billingResult = _billingClient.isFeatureSupported("bbb");
                    showLog("檢查是否支援購買功能 : " + billingResult.getResponseCode());

                    if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
                    {
                        checkMode.errorCode = "IER004";
                        checkMode.errorMessage = IabUtilError.GetMessage("IER004");

                        if (iabHandler != null){
                            handler.post(() ->
                            {
                                iabHandler.onBillingError(checkMode);
                            });
                        }
                        return false;
                    }

                    //查詢已購買的商品
                    QueryPurchasesAsync(BillingClient.ProductType.INAPP, new IabQueryPurchasesCallback()
                    {
                        @Override
                        public void onSuccess(List<Purchase> purchases) {

                            if (purchases != null && purchases.size() > 0)
                            {
                                Purchase targetPurchase = null;
                                boolean isExisted = false;
                                for (Purchase purchase : purchases)
                                {
                                    // Only acknowledged purchases with a non-empty first product
                                    // id are compared; an unacknowledged one of the same product
                                    // goes straight to purchaseProduct, and if several match, the
                                    // last in the list is consumed.
                                    if(purchase.isAcknowledged() && purchase.getProducts() != null && purchase.getProducts().size() > 0 && !purchase.getProducts().get(0).isEmpty()){
                                        showLog("[QueryPurchasesAsync] purchase.getProducts().get(0): " + purchase.getProducts().get(0));
                                        if (productid.equals(purchase.getProducts().get(0))) {
                                            isExisted = true;
                                            targetPurchase = purchase;
                                        }
                                    }
                                }

                                if(isExisted){
                                    //表示購買後沒有消耗，故主動消耗再進行購買流程
                                    consumePurchase(
                                        targetPurchase
                                        ,new IabConsumePurchaseCallback(){
                                            @Override
                                            public void onSuccess() {
                                                //執行購買流程
                                                purchaseProduct(uid, productid, iabHandler, customize);
                                            }

                                            @Override
                                            public void onError(IabUtilMode mode) {
                                                handler.post(() ->
                                                {
                                                    iabHandler.onBillingError(mode);
                                                });
                                            }
                                        });
                                }else{
                                    //執行購買流程
                                    purchaseProduct(uid, productid, iabHandler, customize);
                                }
                            }
                            else
                            {
                                //執行購買流程
                                purchaseProduct(uid, productid, iabHandler, customize);
                            }
                        }

                        @Override
                        public void onError(IabUtilMode mode) {}
                    });

                    return true;
                }
                else
                {
                    // Client exists but Connection has not made it ready: IERI005.
                    checkMode.errorCode = "IERI005";
                    checkMode.errorMessage = IabUtilError.GetMessage(checkMode.errorCode);

                    if (iabHandler != null){
                        handler.post(() ->
                        {
                            iabHandler.onBillingError(checkMode);
                        });
                    }

                    return false;
                }
            }
            else
            {
                // No client at all: IERI004, then the method falls through to return false.
                checkMode.errorCode = "IERI004";
                checkMode.errorMessage = IabUtilError.GetMessage("IERI004");

                if (iabHandler != null){
                    handler.post(() ->
                    {
                        iabHandler.onBillingError(checkMode);
                    });
                }
            }
        }

        // Reached for a null handler and for a null client.
        return false;
    }

    //購買商品 (訂閱性)
    public boolean Subscribe(String uid, String productId, IabHandler iabHandler, String customize)
    {
        //設定預設值
        _currIabHandler = null;
        // Same checks as Purchase but for SUBS and with no consume step: the subscription's
        // details are fetched and the flow launched with its first offer.
        _currProductType = BillingClient.ProductType.SUBS;

        IabUtilMode checkMode = new IabUtilMode();

        //檢查訂閱商品id是否填寫
        if(productId.isEmpty())
        {
            checkMode.errorCode = "IER006";
            checkMode.errorMessage = IabUtilError.GetMessage(checkMode.errorCode);
        }

        if(iabHandler != null)
        {
            //是否有錯誤訊息存在
            if (!checkMode.errorCode.isEmpty())
            {
                handler.post(() ->
                {
                    iabHandler.onBillingError(checkMode);
                });

                return false;
            }

            if (_billingClient != null)
            {
                //是否有準備好
                if (_billingClient.isReady())
                {
                    //檢查裝置是否可以購買商品
                    BillingResult billingResult  = _billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
                    showLog("檢查是否支援訂閱功能 : " + billingResult.getResponseCode());

                    // SUBSCRIPTIONS must be supported on the device before any details are
                    // requested.
                    if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                    {
                    	showLog("取得訂閱商品資訊");

                        queryProductDetailsAsync(BillingClient.ProductType.SUBS, productId, new IabProductDetailsCallback()
                        {
                            @Override
                            public void onSuccess(ProductDetails productDetails) {

                                showLog("取得訂閱商品資訊 onSuccess productDetails : " + productDetails.toString());

                                ImmutableList productDetailsParamsList =
                                        ImmutableList.of(
                                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                                        // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                                                        .setProductDetails(productDetails)
                                                        // use the offer token of the first subscription offer
                                                        .setOfferToken(productDetails.getSubscriptionOfferDetails().get(0).getOfferToken())
                                                        .build()
                                        );

                                showLog("productDetailsParamsList : " + productDetailsParamsList.toString());

                                BillingFlowParams billingFlowParams = BillingFlowParams
                                        .newBuilder()
                                        .setProductDetailsParamsList(productDetailsParamsList)
                                        .setObfuscatedAccountId(uid)
                                        .build();

                                showLog("billingFlowParams : " + billingFlowParams.toString());

                                showLog("訂閱商品");

                                if(_billingClient != null && _currActivity != null){
                                    BillingResult result = _billingClient.launchBillingFlow(_currActivity, billingFlowParams);


                                    // The launch result only says whether the flow UI started; the
                                    // real outcome comes later in onPurchasesUpdated, which is why
                                    // the handler and customize string are stored only when this
                                    // maps to no error.
                                    IabUtilMode checkMode = checkBillingResponseCode(result.getResponseCode());

                                    if(checkMode.errorCode.isEmpty()){
                                        _currIabHandler = iabHandler;
                                        _currCustomize = customize;
                                    }else{
                                        if (iabHandler != null){
                                            handler.post(() ->
                                            {
                                                iabHandler.onBillingError(checkMode);
                                            });
                                        }
                                    }
                                }else{
                                    // With no client or activity, only a log line is written and
                                    // the handler hears nothing.
                                    showLog("訂閱商品異常");
                                }
                            }
                            @Override
                            public void onError(IabUtilMode mode) {
                                showLog("取得訂閱商品資訊 Error");

                                if (iabHandler != null){
                                    handler.post(() ->
                                    {
                                        iabHandler.onBillingError(mode);
                                    });
                                }
                            }
                        });

                        // True because the details query was started.
                        return true;
                    }
                    {
                        checkMode.errorCode = "IER005";
                        checkMode.errorMessage = IabUtilError.GetMessage(checkMode.errorCode);

                        if (iabHandler != null){
                            handler.post(() ->
                            {
                                iabHandler.onBillingError(checkMode);
                            });
                        }

                        return false;
                    }
                }
                else
                {
                    checkMode.errorCode = "IERI005";
                    checkMode.errorMessage = IabUtilError.GetMessage(checkMode.errorCode);

                    if (iabHandler != null){
                        handler.post(() ->
                        {
                            iabHandler.onBillingError(checkMode);
                        });
                    }

                    return false;
                }
            }
            else
            {
                // As in Purchase, a missing client reports IERI004 and falls through to return
                // false.
                checkMode.errorCode = "IERI004";
                checkMode.errorMessage = IabUtilError.GetMessage("IERI004");

                if (iabHandler != null){
                    handler.post(() ->
                    {
                        iabHandler.onBillingError(checkMode);
                    });
                }
            }
        }

        return false;
    }

    //endregion

    //region Override and private

    //當購買動作完成
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases)
    {
        // Called by the library as the client's listener once a launched flow ends. OK hands each
        // purchase to handlePurchase; ITEM_ALREADY_OWNED re-queries owned purchases of
        // _currProductType; every other code, including a user cancel mapped to IEC011, is
        // reported as onBillingError to the current handler.
        if (purchases != null)showLog("onPurchasesUpdated purchases: " + purchases.toString());
        int responseCode = billingResult.getResponseCode();
        showLog("onPurchasesUpdated responseCode: " + responseCode);

        //識別處理狀況
        switch(responseCode)
        {
            case BillingClient.BillingResponseCode.OK:
                if (purchases != null && purchases.size() > 0) {
                    for (Purchase purchase : purchases) {
                        handlePurchase(purchase);
                    }
                }
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                if(_billingClient != null)
                {
                    _billingClient.queryPurchasesAsync(
                        QueryPurchasesParams.newBuilder()
                            .setProductType(_currProductType)
                            .build(),
                        new PurchasesResponseListener() {
                            @Override
                            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases)
                            {
                                // Only a query response that maps to an error reaches the handler;
                                // an OK response produces no callback.
                                IabUtilMode checkMode = checkBillingResponseCode(billingResult.getResponseCode());

                                if(!checkMode.errorCode.isEmpty()){
                                    if (_currIabHandler != null)
                                    {
                                        handler.post(() ->
                                        {
                                            _currIabHandler.onBillingError(checkMode);
                                        });
                                    }
                                }
                            }
                        }
                    );
                }
                break;
            default:
                // A code missing from checkBillingResponseCode gives a mode whose errorCode is
                // still empty, and it is posted as onBillingError all the same.
                IabUtilMode checkMode = checkBillingResponseCode(responseCode);
                if (_currIabHandler != null)
                {
                    // The lambda reads _currIabHandler when it runs on the main thread, not when
                    // it is posted, so it reports to whichever handler is current then.
                    handler.post(() ->
                    {
                        _currIabHandler.onBillingError(checkMode);
                    });
                }
                break;
        }
    }

    //執行購買流程
    private void purchaseProduct(String uid, String productid, IabHandler iabHandler, String customize){
        //查詢商品內容
        showLog("取得商品資訊 productid: " + productid);

        // Fetches INAPP details, launches the flow without an offer token, and on a successful
        // launch stores the handler and customize string for onPurchasesUpdated. A failed detail
        // lookup reaches the handler through onError, with IER007 from queryProductDetailsAsync.
        queryProductDetailsAsync(BillingClient.ProductType.INAPP, productid, new IabProductDetailsCallback()
        {
            @Override
            public void onSuccess(ProductDetails productDetails) {

                showLog("取得商品資訊 onSuccess productDetails : " + productDetails.toString());

                ImmutableList productDetailsParamsList =
                    ImmutableList.of(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                            // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                            .setProductDetails(productDetails)
                            .build()
                    );

                showLog("productDetailsParamsList : " + productDetailsParamsList.toString());

                BillingFlowParams billingFlowParams = BillingFlowParams
                    .newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .setObfuscatedAccountId(uid)
                    .build();

                showLog("billingFlowParams : " + billingFlowParams.toString());

                showLog("購買商品");

                if(_billingClient != null && _currActivity != null)
                {
                    BillingResult result = _billingClient.launchBillingFlow(_currActivity, billingFlowParams);
                    // Same as in Subscribe: an error here means the flow never opened, so the
                    // handler is told directly and not stored.
                    IabUtilMode checkMode = checkBillingResponseCode(result.getResponseCode());
                    if(checkMode.errorCode.isEmpty()){
                        _currIabHandler = iabHandler;
                        _currCustomize = customize;
                    }else{
                        if (iabHandler != null)
                        {
                            handler.post(() ->
                            {
                                iabHandler.onBillingError(checkMode);
                            });
                        }
                    }
                }else{
                    showLog("購買商品異常");
                }
            }
            @Override
            public void onError(IabUtilMode mode) {
                showLog("取得購買商品資訊 Error");
                if (iabHandler != null)
                {
                    handler.post(() ->
                    {
                        iabHandler.onBillingError(mode);
                    });
                }
            }
        });
    }

    //位於 onPurchasesUpdated 觸發狀況
    private void handlePurchase(Purchase purchase)
    {
        // Only purchases in PURCHASED state and not yet acknowledged proceed; pending ones and
        // already acknowledged ones get no acknowledge and no callback here.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
        {
            // Acknowledge the purchase if it hasn't already been acknowledged.
            if (!purchase.isAcknowledged())
            {
                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                                                                                                .setPurchaseToken(purchase.getPurchaseToken())
                                                                                                .build();

                if(_billingClient != null)
                {
                	_billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                	
                	    @Override
                	    public void onAcknowledgePurchaseResponse(BillingResult billingResult)
                	    {
                	    	// If no handler is current when the acknowledge returns, the purchase
                	    	// stays acknowledged but nobody is told; with a handler, an OK
                	    	// response yields a mode carrying the purchase, current product type
                	    	// and customize string for onProductPurchased.
                	    	if(_currIabHandler != null){
                	    		IabUtilMode checkMode = checkBillingResponseCode(billingResult.getResponseCode());
                	
                	            if(checkMode.errorCode.isEmpty()){
                	                IabUtilMode mode = new IabUtilMode(purchase, _currProductType, _currCustomize);
                	                showLog(mode.toString());
                	                handler.post(() ->
                                    {
                                        _currIabHandler.onProductPurchased(mode);
                                    });
                	            }else{
                                    handler.post(() ->
                                    {
                                        _currIabHandler.onBillingError(checkMode);
                                    });
                	            }
                	    	}
                	    }
                	});
                }
            }
        }
    }

	//查詢歷史訂購清單
    public void QueryPurchasesAsync(String productType, IabQueryPurchasesCallback callback){
        // When the client is missing or not ready it returns without ever invoking the callback.
        // The callback runs directly on the library's listener thread, unlike the posted
        // IabHandler calls: OK gives onSuccess with the list, a mapped error gives onError.
        if(_billingClient != null && _billingClient.isReady()){
            _billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                    .setProductType(productType)
                    .build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases)
                    {
                        showLog("[onQueryPurchasesResponse] purchases: " + purchases.toString());

                        IabUtilMode checkMode = checkBillingResponseCode(billingResult.getResponseCode());
                        if(callback != null){
                            if(checkMode.errorCode.isEmpty()){
                                callback.onSuccess(purchases);
                            }else{
                                callback.onError(checkMode);
                            }
                        }
                    }
                }
            );
        }
    }

    //消耗商品ID
    private void consumePurchase(Purchase purchase, IabConsumePurchaseCallback callback)
    {
        // Consumes by purchase token and posts the outcome to the main thread; the IabUtilMode
        // built on success is only logged. With a null client consumeAsync is never called, so the
        // callback never fires.
        ConsumeParams consumeParams = ConsumeParams
                                            .newBuilder()
                                            .setPurchaseToken(purchase.getPurchaseToken())
                                            .build();

        ConsumeResponseListener listener = new ConsumeResponseListener()
        {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String outToken)
            {
                if(callback != null) {

                    IabUtilMode checkMode = checkBillingResponseCode(billingResult.getResponseCode());

                    showLog("onConsumeResponse checkMode: " + checkMode.toString());

                    if (checkMode.errorCode.isEmpty()) {
                        IabUtilMode mode = new IabUtilMode(purchase);
                        showLog(mode.toString());
                        handler.post(() ->
                        {
                            callback.onSuccess();
                        });
                    }else{
                        handler.post(() ->
                        {
                            callback.onError(checkMode);
                        });
                    }
                }
            }
        };

        if(_billingClient != null)_billingClient.consumeAsync(consumeParams, listener);
    }

    private void queryProductDetailsAsync(String productType, String productId, IabProductDetailsCallback callback)
    {
        // Asks for exactly one product; on OK with a non-empty list the first details go to
        // onSuccess. An empty list and a non-OK response both give IER007 for INAPP or IER008 for
        // SUBS. With a null client no request is made and the callback never runs; otherwise it
        // runs on the library's listener thread.
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(
                                ImmutableList.of(
                                        QueryProductDetailsParams.Product.newBuilder()
                                                .setProductId(productId)
                                                .setProductType(productType)
                                                .build()))
                        .build();

        if (_billingClient != null) {
            _billingClient.queryProductDetailsAsync(
                    queryProductDetailsParams,
                    new ProductDetailsResponseListener() {
                        public void onProductDetailsResponse( BillingResult billingResult, List<ProductDetails> productDetailsList)
                        {
                            if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                            {
                                if(productDetailsList != null && productDetailsList.size() > 0){
                                    if(callback != null){
                                        callback.onSuccess(productDetailsList.get(0));
                                    }
                                }else{
                                    if(callback != null)
                                    {
                                        IabUtilMode mode = new IabUtilMode();

                                        // The callers in this file pass the library constants
                                        // themselves, so these comparisons match them.
                                        if(productType == BillingClient.ProductType.INAPP)
                                        {
                                            mode.errorCode = "IER007";
                                            mode.errorMessage = IabUtilError.GetMessage("IER007");
                                        }
                                        else if(productType == BillingClient.ProductType.SUBS)
                                        {
                                            mode.errorCode = "IER008";
                                            mode.errorMessage = IabUtilError.GetMessage("IER008");
                                        }

                                        callback.onError(mode);
                                    }
                                }
                            }
                            else{
                                if(callback != null)
                                {
                                    IabUtilMode mode = new IabUtilMode();
                                    if(productType == BillingClient.ProductType.INAPP)
                                    {
                                        mode.errorCode = "IER007";
                                        mode.errorMessage = IabUtilError.GetMessage("IER007");
                                    }
                                    else if(productType == BillingClient.ProductType.SUBS)
                                    {
                                        mode.errorCode = "IER008";
                                        mode.errorMessage = IabUtilError.GetMessage("IER008");
                                    }

                                    callback.onError(mode);
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Maps library response codes to IEC error codes with messages from IabUtilError; OK, and any
     * code not listed, leave the error code unset, which callers treat as success. Example:
     * ITEM_ALREADY_OWNED gives IEC005 and USER_CANCELED gives IEC011. The literal 12 maps to
     * IEC008.
     */
    private IabUtilMode checkBillingResponseCode(int responseCode){
        IabUtilMode checkMode = new IabUtilMode();
        switch(responseCode)
        {
            case 12:
                checkMode.errorCode = "IEC008";
                checkMode.errorMessage = IabUtilError.GetMessage("IEC008");
                break;
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                checkMode.errorCode = "IEC004";
                checkMode.errorMessage = IabUtilError.GetMessage("IEC004");
                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                checkMode.errorCode = "IEC009";
                checkMode.errorMessage = IabUtilError.GetMessage("IEC009");
                break;
            case BillingClient.BillingResponseCode.OK:
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                checkMode.errorCode = "IEC011";
                checkMode.errorMessage = IabUtilError.GetMessage("IEC011");
                break;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                checkMode.errorCode = "IEC010";
                checkMode.errorMessage = IabUtilError.GetMessage("IEC010");
                break;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                checkMode.errorCode = "IEC001";
                checkMode.errorMessage = IabUtilError.GetMessage("IEC001");
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                checkMode.errorCode = "IEC007";
                checkMode.errorMessage = IabUtilError.GetMessage("IEC007");
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                checkMode.errorCode = "IEC002";
                checkMode.errorMessage = IabUtilError.GetMessage("IEC002");
                break;
            case BillingClient.BillingResponseCode.ERROR:
                checkMode.errorCode = "IEC003";
                checkMode.errorMessage = IabUtilError.GetMessage("IEC003");
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                checkMode.errorCode = "IEC005";
                checkMode.errorMessage = IabUtilError.GetMessage("IEC005");
                break;
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                checkMode.errorCode = "IEC006";
                checkMode.errorMessage = IabUtilError.GetMessage("IEC006");
                break;
        }
        return checkMode;
    }

    //release connection
    public void Destroy()
    {
        // Ends the connection only when ready and keeps the client object; a later Init replaces
        // it with a new one.
        if (_billingClient != null && _billingClient.isReady()) _billingClient.endConnection();
    }

    private void showLog(String str){
        // Writes at debug level only when SetIsShowLog(true) was called.
        if(_isShowLog)Log.d(TAG, str);
    }

    //endregion

    public void SetIsShowLog(boolean isShowLog){
        // Takes effect for every later showLog call, including ones from callbacks already in
        // flight.
        _isShowLog = isShowLog;
    }

}
