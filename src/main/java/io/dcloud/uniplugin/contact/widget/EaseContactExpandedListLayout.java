/*
 * An expandable list that acts as the view of a contact presenter. refreshList asks the presenter
 * to load, with or without a search key. The presenter answers through one of the three load
 * methods, which replace the adapter's data, record the group count and fire the completion
 * callback. Adapter clicks are forwarded to an outside listener. setPresenter must run before
 * refreshing, since both refresh methods do nothing without a presenter.
 */
package io.dcloud.uniplugin.contact.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

import androidx.appcompat.app.AppCompatActivity;

import io.dcloud.uniplugin.chat.bean.Contact;
import io.dcloud.uniplugin.chat.bean.Department;
import io.dcloud.uniplugin.contact.fragment.ExpandedContactListAdapter;
import io.dcloud.uniplugin.contact.impl.ExpandedContactPresenter;
import io.dcloud.uniplugin.contact.interfaces.IEaseContactExpandedListView;
import io.dcloud.uniplugin.contact.interfaces.IExpandedContactListListener;

import java.util.ArrayList;

public class EaseContactExpandedListLayout extends ExpandableListView implements IEaseContactExpandedListView {

    private Context mContext;
    private ExpandedContactListAdapter listAdapter;
    public IExpandedContactListListener itemClickListener;
    private onViewLoadCompletedCallBack callBack;

    /**
     * Last search key passed to refreshList; the unfiltered refresh sets it to an empty string.
     */
    public String filter;
    private int mGroupCount;
    // 数据源
    private ExpandedContactPresenter presenter;


    public int getmGroupCount() {
        return mGroupCount;
    }

    public EaseContactExpandedListLayout(Context context) {
        this(context, null);
    }

    public EaseContactExpandedListLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EaseContactExpandedListLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        // Null removes the default expand/collapse indicator drawn beside each group.
        setGroupIndicator(null);
        initViews();
    }

    /**
     * The adapter must exist before initListener runs, because that method writes into the
     * adapter's listener fields.
     */
    private void initViews() {
        listAdapter = new ExpandedContactListAdapter(mContext);
        setAdapter(listAdapter);
        initListener();
    }

    public void initListener() {

        listAdapter.onGroupChatItemClickListener = new ExpandedContactListAdapter.OnGroupChatItemClickListener() {
            @Override
            public void OnClick() {
                // Clicks that arrive before setItemClickListener is called are dropped.
                if(itemClickListener != null)
                    itemClickListener.OnGroupChatItemClick();
            }
        };
        listAdapter.onChildItemClickListener = new ExpandedContactListAdapter.OnChildItemClickListener() {
            @Override
            public void onItemClick(int parentPos, int childPos) {
                if(itemClickListener != null)
                    itemClickListener.OnChildItemClick(parentPos, childPos);
            }
        };
    }


    //视图刷新相关------------------------------------------------------------------------------------------------------------
    @Override
    public void loadContactListSuccess(ArrayList<Department> departments, ArrayList<ArrayList<Contact>> contacts) {
        listAdapter.setData(departments, contacts);
        // With ContactListPresenterImpl as the presenter, this count includes the group-chat entry
        // at index 0.
        mGroupCount = departments.size();

        if(callBack != null)
            callBack.onCompleted();
    }

    @Override
    public void loadContactListNoData() {
        listAdapter.setData(new ArrayList<Department>(), new ArrayList<ArrayList<Contact>>());
        mGroupCount = 0;

        if(callBack != null)
            callBack.onCompleted();
    }

    @Override
    public void loadContactListFail(String err) {
        // A failure clears the list the same way as no data. It still fires the callback, so
        // callers waiting for completion are notified.
        listAdapter.setData(new ArrayList<Department>(), new ArrayList<ArrayList<Contact>>());
        mGroupCount = 0;

        if(callBack != null)
            callBack.onCompleted();
    }

    public ExpandedContactListAdapter getListAdapter(){
        return listAdapter;
    }

    @Override
    public void refreshList() {
        if(presenter != null){
            filter = "";
            presenter.loadData();
        }
    }

    @Override
    public void refreshList(String key) {
        if(presenter != null){
            filter = key;
            presenter.loadData(key);
        }
    }

    public void setPresenter(ExpandedContactPresenter presenter){
        // A null presenter is ignored and any previous one stays. The lifecycle observer is added
        // only when the context is an AppCompatActivity. attachView routes the presenter's view
        // callbacks back to this layout.
        if(presenter != null){
            this.presenter = presenter;
            if(mContext instanceof AppCompatActivity)
                ((AppCompatActivity) mContext).getLifecycle().addObserver(presenter);
            this.presenter.attachView(this);
        }
    }

    public ExpandedContactPresenter getPresenter(){
        return presenter;
    }

    public void setItemClickListener(IExpandedContactListListener itemClickListener){
        this.itemClickListener = itemClickListener;
    }

    public void setCallBack(onViewLoadCompletedCallBack callBack1){
        callBack = callBack1;
    }

    @Override
    public Context context() {
        return mContext;
    }

    /**
     * Notified after every load outcome, whether success, empty or failed.
     */
    public interface onViewLoadCompletedCallBack{
        void onCompleted();
    }
}
