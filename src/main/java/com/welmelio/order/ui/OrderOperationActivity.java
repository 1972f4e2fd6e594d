/*
 * Presents a pop-up panel of actions for the one order passed in the launching intent, showing
 * only the buttons that the order's status and the intent's access flags allow. Each action button
 * goes through onClick to a confirm dialog. Confirming starts one of the nested AsyncNetworkTask
 * subclasses: its doNetworkTask calls the WebService, and its handleResult parses the JSON reply
 * into an alert or a toast. Dispatch takes two round trips, first fetching the delivery staff list
 * and then sending the chosen person's id. A successful status change or dispatch sets RESULT_OK
 * and closes the panel once the user acknowledges it.
 */
package com.welmelio.order.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.welmelio.order.Constant;
import com.welmelio.order.R;
import com.welmelio.order.api.WebService;
import com.welmelio.order.api.WebServiceFactory;
import com.welmelio.order.bean.AppDialogWrap;
import com.welmelio.order.bean.IdName;
import com.welmelio.order.bean.Order;
import com.welmelio.order.tool.AppDialog;
import com.welmelio.order.tool.AsyncNetworkTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单操作类.
 */
public class OrderOperationActivity extends Activity implements View.OnClickListener {
    String TAG = "TAG";
    private Button completeOrderBtn;
    private Button revertOrderBtn;
    private Button deleteOrderBtn;
    private Button disableOrderBtn;
    private Button confirmOrderBtn;
    private Button dispatchOrderBtn;
    private Button colseBtn;
    private Button scanOrder;
    private Button showTableBtn;
    View orderLayout;
    private Order order;
    /**
     * Indexed by the type passed to manageOrder, so positions must stay aligned with the codes in
     * onClick and the switch in manageOrder: 0 confirm, 1 disable, 2 complete, 3 revert, 4 delete.
     */
    private String[] actions = { "confirm", "disable", "complete", "revert", "delete" };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_operation);
        // The order and every access flag must be present in the intent, since each flag is read
        // as a serializable Boolean and unboxed straight into a primitive.
        order = (Order) this.getIntent().getSerializableExtra(Constant.KEY_ORDER);
        boolean deleteOrderAccess = (Boolean) this.getIntent().getSerializableExtra(
            "deleteOrderAccess");
        boolean disableOrderAccess = (Boolean) this.getIntent().getSerializableExtra(
            "disableOrderAccess");
        boolean confirmOrderAccess = (Boolean) this.getIntent().getSerializableExtra(
            "confirmOrderAccess");
        boolean deliveryOrderAccess = (Boolean) this.getIntent().getSerializableExtra(
            "deliveryOrderAccess");
        boolean completeOrderAccess = (Boolean) this.getIntent().getSerializableExtra(
            "completeOrderAccess");
        boolean showTable = (Boolean)this.getIntent().getSerializableExtra(
            "showTable");
        // Looked up before startAnim runs, because startAnim reads this view's visibility to
        // decide between expanding and collapsing.
        orderLayout = findViewById(R.id.order_operation_layout);
        startAnim();
        confirmOrderBtn = (Button) findViewById(R.id.confirmOrderBtn);
        disableOrderBtn = (Button) findViewById(R.id.disableOrderBtn);
        dispatchOrderBtn = (Button) findViewById(R.id.dispatchOrderBtn);
        deleteOrderBtn = (Button) findViewById(R.id.deleteOrderBtn);
        completeOrderBtn = (Button) findViewById(R.id.completeOrderBtn);
        revertOrderBtn = (Button) findViewById(R.id.revertOrderBtn);
        colseBtn = (Button) findViewById(R.id.colseBtn);
        scanOrder = (Button)findViewById(R.id.scanOrder);
        showTableBtn = (Button)findViewById(R.id.showTableBtn);
        confirmOrderBtn.setOnClickListener(this);
        dispatchOrderBtn.setOnClickListener(this);
        disableOrderBtn.setOnClickListener(this);
        deleteOrderBtn.setOnClickListener(this);
        completeOrderBtn.setOnClickListener(this);
        revertOrderBtn.setOnClickListener(this);
        colseBtn.setOnClickListener(this);
        scanOrder.setOnClickListener(this);
        showTableBtn.setOnClickListener(this);
        
        // Buttons are only ever switched to VISIBLE here, so any button not named for the order's
        // status keeps whatever visibility it has in the layout.
        if (order.getStatusInt() == Constant.STATUS_NOT_CHECKED) {
            if (confirmOrderAccess) {
                confirmOrderBtn.setVisibility(View.VISIBLE);
            }
            if (disableOrderAccess) {
                disableOrderBtn.setVisibility(View.VISIBLE);
            }
            if (deleteOrderAccess) {
                deleteOrderBtn.setVisibility(View.VISIBLE);
            }
        } else if (order.getStatusInt() == Constant.STATUS_HAVE_CHECKED) {
            if (deliveryOrderAccess) {
                dispatchOrderBtn.setVisibility(View.VISIBLE);
            }
            if (disableOrderAccess) {
                disableOrderBtn.setVisibility(View.VISIBLE);
            }
            if (deleteOrderAccess) {
                deleteOrderBtn.setVisibility(View.VISIBLE);
            }
            if (completeOrderAccess) {
                completeOrderBtn.setVisibility(View.VISIBLE);
            }
        } else if (order.getStatusInt() == Constant.STATUS_DISABLED) {
            if (deleteOrderAccess) {
                deleteOrderBtn.setVisibility(View.VISIBLE);
            }
            // Revert is offered for disabled and deleted orders without any access flag being
            // checked.
            revertOrderBtn.setVisibility(View.VISIBLE);
        } else if (order.getStatusInt() == Constant.STATUS_DELETED) {
            revertOrderBtn.setVisibility(View.VISIBLE);
        } else if (order.getStatusInt() == Constant.STATUS_SENT) {
            if (deleteOrderAccess) {
                deleteOrderBtn.setVisibility(View.VISIBLE);
            }
            if (completeOrderAccess) {
                completeOrderBtn.setVisibility(View.VISIBLE);
            }
        } else if (order.getStatusInt() == Constant.STATUS_COMPLETE) {
            if (deleteOrderAccess) {
                deleteOrderBtn.setVisibility(View.VISIBLE);
            }
        }
        if(showTable){
            showTableBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Touches that the panel's own views do not consume arrive here; while the panel is showing,
     * startAnim collapses it and the activity finishes when the animation ends.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        startAnim();
        return true;
    }

    @Override
    public void onClick(View v) {
        // The status-changing buttons pass their index into actions, while dispatch, print and
        // table each have their own flow.
        if (v.getId() == R.id.colseBtn) {
            finish();
        } else if (v.getId() == R.id.confirmOrderBtn) {
            manageOrder(0);
        } else if (v.getId() == R.id.disableOrderBtn) {
            manageOrder(1);
        } else if (v.getId() == R.id.completeOrderBtn) {
            manageOrder(2);
        } else if (v.getId() == R.id.revertOrderBtn) {
            manageOrder(3);
        } else if (v.getId() == R.id.deleteOrderBtn) {
            manageOrder(4);
        } else if (v.getId() == R.id.dispatchOrderBtn) {
            disPatchOrder();
        } else if (v.getId() == R.id.scanOrder) {
            printOrder();
        }else if(v.getId()==R.id.showTableBtn){
            // Opens KaitaiActivity in set-table mode for this order's id, leaving this panel open
            // underneath.
            Intent showTableIntent = new Intent(OrderOperationActivity.this, KaitaiActivity.class);
            showTableIntent.putExtra(Constant.KEY_HUANTAI, Constant.SET_TABLE);
            showTableIntent.putExtra(Constant.KEY_ORDER_ID,order.getId());
            OrderOperationActivity.this.startActivity(showTableIntent);
        }
    }

    /**
     * Sends one status change for one order; actionIndex picks the action string from actions.
     */
    class ManageOrderTask extends AsyncNetworkTask<String> {
        int orderId;
        int actionIndex;
        Context context;
        public ManageOrderTask(Context context, int orderId, int actionIndex) {
            super(context);
            this.orderId = orderId;
            this.actionIndex = actionIndex;
            this.context = context;
        }

        @Override
        protected String doNetworkTask() {
            WebService ws = WebServiceFactory.getWebService();
            return ws.manageOrder(orderId, actions[actionIndex]);
        }

        @Override
        protected void handleResult(String result) {
            // A null or empty reply gets the generic data toast. A reply counts as success only
            // when both ret and errorCode are 0, and a missing key makes getInt throw into the
            // parse-error toast.
            if (result != null && !result.equals("")) {
                try {
                    JSONObject object = new JSONObject(result);
                    int ret = object.getInt("ret");
                    if (ret == 0 && object.getInt("errorCode") == 0) {
                        AppDialogWrap dialog = new AppDialogWrap() {
                            @Override
                            public void confirm() {
                                // The panel closes only when the user acknowledges the success
                                // alert, so the launcher receives RESULT_OK after that dialog
                                // rather than at once.
                                OrderOperationActivity.this.setResult(Activity.RESULT_OK);
                                finish();
                            }

                            @Override
                            public void cancel() {
                            }
                        };
                        dialog.setMessage("操作成功");
                        AppDialog.alert(context, dialog);
                    } else {
                        AppDialog.alert(context, "操作失败");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(OrderOperationActivity.this, "数据解析异常", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(OrderOperationActivity.this, "数据异常", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * type is captured by the anonymous dialog, so nothing is sent until the user confirms; the
     * switch only sets the dialog's title and message.
     */
    private void manageOrder(int type) {
        AppDialogWrap confirm = new AppDialogWrap() {
            @Override
            public void confirm() {
                ManageOrderTask task = new ManageOrderTask(OrderOperationActivity.this, order.getId(), type);
                task.showProgressDialog("正在处理...");
                task.execute();
            }

            @Override
            public void cancel() {
            }
        };
        switch (type) {
        case 0:
            confirm.setTitle("确认订单");
            confirm.setMessage("确定要确认此订单吗？");
            break;
        case 1:
            confirm.setTitle("无效订单");
            confirm.setMessage("确定要设置此订单无效吗？");
            break;
        case 2:
            confirm.setTitle("完成订单");
            confirm.setMessage("确定要完成此订单吗？");
            break;
        case 3:
            confirm.setTitle("还原订单");
            confirm.setMessage("确定要将此订单还原成已确认吗？");
            break;
        case 4:
            confirm.setTitle("删除订单");
            confirm.setMessage("确定要删除此订单吗？");
            break;
        }
        AppDialog.confirm(OrderOperationActivity.this, confirm);
    }

    /**
     * Scales only vertically, pivoting on the view's bottom-right corner (both pivots 1f relative
     * to self). When the layout is GONE, it is made visible and grows from height 0 to full in 100
     * ms. Otherwise it shrinks to 0, and the listener finishes the activity when the shrink ends,
     * so a close through a touch always plays this animation first.
     */
    private void startAnim() {
        ScaleAnimation anim;
        if (orderLayout.getVisibility() == View.GONE) {
            orderLayout.setVisibility(View.VISIBLE);
            anim = new ScaleAnimation(1f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 1f,
                Animation.RELATIVE_TO_SELF, 1f);
        } else {
            anim = new ScaleAnimation(1f, 1f, 1f, 0f, Animation.RELATIVE_TO_SELF, 1f,
                Animation.RELATIVE_TO_SELF, 1f);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    finish();
                }
            });
        }
        anim.setDuration(100);
        // Not keeping the end state makes no visible difference: the grow ends at full size
        // anyway, and the activity finishes right after the shrink.
        anim.setFillAfter(false);
        orderLayout.startAnimation(anim);
    }

    /**
     * First step of dispatch, fetching the staff list; the order is only sent after a pick in
     * showDispatchDialog.
     */
    private void disPatchOrder() {
        GetDispatchTask task = new GetDispatchTask(this);
        task.showProgressDialog("正在获取配送人员");
        task.execute();
    }

    class GetDispatchTask extends AsyncNetworkTask<String> {
        public GetDispatchTask(Context context) {
            super(context);
        }

        @Override
        protected String doNetworkTask() {
            WebService ws = WebServiceFactory.getWebService();
            return ws.getDispatch();
        }

        @Override
        protected void handleResult(String result) {
            // A null or empty staff reply is dropped without any message, unlike in the other
            // tasks.
            if (result != null && !result.equals("")) {
                parseJson(result);
            }
        }
    }

    /**
     * Expects a JSON array of objects, each with an integer id and a string name. One malformed
     * entry aborts the whole list into the parse-error toast, so no picker appears. An empty array
     * gives the no-staff alert instead of an empty picker.
     */
    private void parseJson(String result) {
        List<IdName> itemsList = new ArrayList<IdName>();
        try {
            JSONArray jsonArray = new JSONArray(result);
            for (int i = 0; i < jsonArray.length(); i++) {
                IdName item = new IdName();
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                item.setId(jsonObject.getInt("id"));
                item.setName(jsonObject.getString("name"));
                itemsList.add(item);
            }
            if (jsonArray.length() > 0) {
                showDispatchDialog(itemsList);
            } else {
                AppDialog.alert(this, "无配送人员");
            }

        } catch (JSONException e) {
            Toast.makeText(this, "数据解析异常", Toast.LENGTH_LONG).show();
            Log.d(TAG, "json error:" + e.getMessage());
            e.printStackTrace();
        }
    }

    private void showDispatchDialog(final List<IdName> itemsList) {
        final Dialog dialog = new Dialog(this, R.style.MyDialogStyle);
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.pop_dialog, null);
        ListView popList = (ListView) view.findViewById(R.id.pop_list);
        // Names are copied in list order, so a tapped row's position indexes straight back into
        // itemsList for the matching id.
        String[] items = new String[itemsList.size()];
        for (int i = 0; i < itemsList.size(); i++) {
            items[i] = itemsList.get(i).getName();
        }
        ArrayAdapter<String> mAdapter = new ArrayAdapter<String>(this, R.layout.pop_dialog_item, R.id.pop_dialog_item_tv, items);
        popList.setAdapter(mAdapter);
        dialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        popList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The picker closes before the confirm step, so after cancelling the confirmation
                // the user must start again from the dispatch button.
                dialog.dismiss();
                IdName item = new IdName();
                item.setId(itemsList.get(position).getId());
                item.setName(itemsList.get(position).getName());
                dispatchOrder(item);
            }
        });
        if (!dialog.isShowing()) {
            dialog.show();
        } else {
            dialog.dismiss();
        }
    }

    /**
     * Assigns the order to the chosen delivery person; the reply is judged by the same ret and
     * errorCode rule as in ManageOrderTask.
     */
    class DispatchOrderTask extends AsyncNetworkTask<String> {
        int orderId;
        int dispatchId;
        public DispatchOrderTask(Context context, int orderId, int dispatchId) {
            super(context);
            this.orderId = orderId;
            this.dispatchId = dispatchId;
        }

        @Override
        protected String doNetworkTask() {
            WebService ws = WebServiceFactory.getWebService();
            return ws.dispatchOrder(orderId, dispatchId);
        }

        @Override
        protected void handleResult(String result) {
            if (result != null && !result.equals("")) {
                try {
                    JSONObject object = new JSONObject(result);
                    int ret = object.getInt("ret");
                    if (ret == 0 && object.getInt("errorCode") == 0) {
                        AppDialogWrap dialog = new AppDialogWrap() {
                            @Override
                            public void confirm() {
                                OrderOperationActivity.this.setResult(Activity.RESULT_OK);
                                finish();
                            }

                            @Override
                            public void cancel() {
                            }
                        };
                        dialog.setMessage("配送成功");
                        AppDialog.alert(OrderOperationActivity.this, dialog);
                    } else {
                        AppDialog.alert(OrderOperationActivity.this, "配送失败");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(OrderOperationActivity.this, "数据解析异常", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(OrderOperationActivity.this, "数据异常", Toast.LENGTH_LONG).show();
            }
        }
    }

    private void dispatchOrder(IdName dispatchIdName) {
        // Ids of 0 or below are passed over without a message, so such staff entries can be listed
        // but never chosen.
        if (dispatchIdName.getId() > 0) {
            final IdName dispatch = dispatchIdName;
            AppDialogWrap confirm = new AppDialogWrap() {
                @Override
                public void confirm() {
                    DispatchOrderTask task = new DispatchOrderTask(OrderOperationActivity.this, order.getId(),
                        dispatch.getId());
                    task.showProgressDialog("正在处理...");
                    task.execute();
                }

                @Override
                public void cancel() {
                }
            };
            confirm.setTitle("配送订单");
            confirm.setMessage("确定" + dispatch.getName() + "配送此订单？");
            AppDialog.confirm(OrderOperationActivity.this, confirm);
        }
    }

    /**
     * Asks before sending the order to wireless printing; unlike the status actions, a success
     * here neither closes the panel nor sets a result.
     */
    private void printOrder() {
        AppDialogWrap confirm = new AppDialogWrap() {
            @Override
            public void confirm() {
                PrintOrderTask task = new PrintOrderTask(OrderOperationActivity.this, order.getId());
                task.showProgressDialog("正在处理...");
                task.execute();
            }

            @Override
            public void cancel() {
            }
        };
        confirm.setTitle("打印订单");
        confirm.setMessage("确定要将此订单发送无线打印吗？");
        AppDialog.confirm(OrderOperationActivity.this, confirm);
    }

    class PrintOrderTask extends AsyncNetworkTask<String> {
        int orderId;
        public PrintOrderTask(Context context, int orderId) {
            super(context);
            this.orderId = orderId;
        }

        @Override
        protected String doNetworkTask() {
            WebService ws = WebServiceFactory.getWebService();
            return ws.printOrder(orderId);
        }

        @Override
        protected void handleResult(String result) {
            if (result != null && !result.equals("")) {
                Log.d(TAG, result);
                try {
                    JSONObject object = new JSONObject(result);
                    int ret = object.getInt("ret");
                    // Only ret is read: 1 means wireless printing is off, 0 means the request went
                    // out, and any other value shows nothing.
                    if (ret == 1) {
                        AppDialog.alert(OrderOperationActivity.this, "你没有开启无线打印");
                    } else if (ret == 0) {
                        AppDialog.alert(OrderOperationActivity.this, "打印请求发送成功");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(OrderOperationActivity.this, "数据解析异常", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(OrderOperationActivity.this, "数据异常", Toast.LENGTH_LONG).show();
            }
        }
    }
}
