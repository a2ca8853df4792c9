/*
 * Lets the user tick contacts to add to or remove from a conversation, as chosen by the "IsAdd"
 * extra. A SelectContactPresenterImpl is built from the conversation extras, observes the activity
 * lifecycle, and reports the candidates through LoadContactSuccess or LoadContactFail. The adapter
 * reads shouldShowContactList directly, so replacing that field and notifying the adapter is how
 * the list refreshes. Confirming collects the ticked contacts, shows loading and sends the add or
 * remove request. The server reply arrives as a bus event, which hides the loading indicator and
 * either closes the screen or shows the error.
 */
package io.dcloud.uniplugin.chat.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import io.dcloud.uniplugin.base.GsonUtil;
import io.dcloud.uniplugin.base.HttpBaseResponse;
import io.dcloud.uniplugin.chat.bean.Contact;
import io.dcloud.uniplugin.chat.bean.Event;
import io.dcloud.uniplugin.chat.services.SelectContactPresenterImpl;
import io.dcloud.uniplugin.chat.ui.listeners.ISelectContactView;

import java.util.ArrayList;
import java.util.List;

import uni.dcloud.io.uniplugin_module.R;

public class SelectContactActivity extends BaseActivity implements ISelectContactView
{
    private ListView listView;
    private SelectUserAdapter mAdapter;
    private SelectContactPresenterImpl presenter;
    private List<Contact> groupContactList = new ArrayList<>();
    /**
     * Backing list for the adapter; tick state lives on the Contact objects themselves, not in the
     * views.
     */
    private List<Contact> shouldShowContactList = new ArrayList<>();
    /**
     * True means add to the group and false means remove; it is passed to the presenter's load and
     * decides which request confirm sends.
     */
    private boolean isAdd;
    public String conversitionID;
    public boolean isGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showTitleBar(true);
        setCenterText(getString(R.string.title_bar_center_text_select_contact));
        showBackImg(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        if (this.getIntent() != null) {
            // Missing extras default to false for both flags.
            isAdd = this.getIntent().getBooleanExtra("IsAdd", false);
            conversitionID = this.getIntent().getStringExtra("ConversationID");
            isGroup = this.getIntent().getBooleanExtra("IsGroup", false);
        } else {
            this.finish();
        }

        initView();
        initListener();
    }

    private void initListener() {
        //添加头部右侧按钮
        setRightText(R.string.title_bar_right_text_confirm, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<Contact> selectedContacts = getSelectedContacts();
                // An empty selection stops here, before any loading indicator is shown.
                if (selectedContacts.size() == 0) {
                    Toast.makeText(SelectContactActivity.this,"请选择至少一个联系人",Toast.LENGTH_SHORT).show();
                    return;
                }
                if (presenter != null) {
                    showLoading();
                    if (isAdd) {
                        presenter.groupAddContact(selectedContacts);
                    } else {
                        presenter.groupReduceContact(selectedContacts);
                    }
                }
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.chat_select_contact_layout;
    }

    protected void initView() {
        listView = (ListView) this.findViewById(R.id.chat_select_contact_contact_list);
        mAdapter = new SelectUserAdapter(this);
        listView.setAdapter(mAdapter);

        presenter = new SelectContactPresenterImpl(this, conversitionID, isGroup);
        // The presenter is registered as a lifecycle observer and given the view before loadData
        // runs.
        this.getLifecycle().addObserver(presenter);
        presenter.attachView(this);
        loadData();
    }

    private void loadData() {
        if (presenter != null) {
            // The presenter answers through LoadContactSuccess or LoadContactFail.
            presenter.loadData(isAdd);
        }
    }

    @Override
    public void LoadContactSuccess(List<Contact> contactList) {
        // The presenter's list object becomes the adapter's data; ticks are later set on these
        // same Contact instances.
        shouldShowContactList = contactList;
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void LoadContactFail() {
        // On failure the list is emptied, so the adapter shows no rows and confirm finds no
        // selection.
        shouldShowContactList = new ArrayList<>();
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onEventBus(Event event) {
        super.onEventBus(event);
        // Hides the loading indicator shown when confirm was pressed.
        hideLoading();
        String action = event.getAction();
        Intent intent = (Intent)event.getData();
        String msg = intent.getExtras().getString("broadcast_msg");
        HttpBaseResponse httpBaseResponse = GsonUtil.jsonToBean(msg, HttpBaseResponse.class);
        // Only member and group actions are handled; for any other action, hiding the loading
        // indicator is the only effect.
        switch (action) {
            case "action_type_add_group_member":
            case "action_type_add_group":
            case "action_type_delete_group_member": {
                if(httpBaseResponse.isSucceed()) {
                    finish();
                } else {
                    Toast.makeText(this,httpBaseResponse.getMessage(),Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }

    private List<Contact> getSelectedContacts() {
        List<Contact> result = new ArrayList<>();
        for (Contact contact : shouldShowContactList) {
            // For example, with 5 contacts shown and 2 ticked, the returned list holds those 2 in
            // display order.
            if (contact.getIsCheck()) {
                result.add(contact);
            }
        }
        return result;
    }

    @Override
    protected boolean registerEventBus() {
        return true;
    }

    @Override
    public Context context() {
        // Supplies this activity as the Context for the presenter.
        return this;
    }


    class SelectUserAdapter extends BaseAdapter {
        private Context mContext;
        private LayoutInflater mInflater;

        public SelectUserAdapter(Context context) {
            mContext = context;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return shouldShowContactList.size();
        }

        @Override
        public Contact getItem(int position) {
            return shouldShowContactList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Rows are inflated once and then reused through the ViewHolder stored as the view's
            // tag.
            if (convertView == null) {
                //导入布局并赋值给convertview
                convertView = mInflater.inflate(R.layout.chat_select_contact_list_item, null);
                holder = new ViewHolder();
                holder.userImage = (ImageView) convertView.findViewById(R.id.chat_select_contact_contact_image);
                holder.userName = (TextView) convertView.findViewById(R.id.chat_select_contact_contact_name);
                holder.isChoose = (CheckBox) convertView.findViewById(R.id.chat_select_contact_choose);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final Contact item = getItem(position);
            holder.userImage.setImageResource(item.getPicId());
            holder.userName.setText(item.getDisplayName());
            // Contacts that are not checkable show a disabled checkbox that cannot be clicked.
            holder.isChoose.setClickable(item.getCheckable());
            holder.isChoose.setEnabled(item.getCheckable());
            // The tick is reset from the model on every bind, because a recycled row may still
            // show the previous contact's state.
            holder.isChoose.setChecked(item.getIsCheck());
            // A new listener is set on each bind so that a recycled checkbox toggles the contact
            // now at this position.
            holder.isChoose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click has already toggled the checkbox, so flipping the model keeps the
                    // two in step.
                    item.setChecked(!item.getIsCheck());
                }
            });
            return convertView;
        }

        public class ViewHolder {
            public ImageView userImage;
            public TextView userName;
            public CheckBox isChoose;
        }
    }
}
