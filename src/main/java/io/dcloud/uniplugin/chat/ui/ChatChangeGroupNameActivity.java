/*
 * Edits a group's name. The screen fills the box from the intent, sends the trimmed name through
 * ChatGroupService, and then waits for the result on EventBus. The reply comes as an Event whose
 * data is an Intent carrying JSON under "broadcast_msg". A successful response closes the screen;
 * otherwise a toast shows the server's message or a fallback.
 */
package io.dcloud.uniplugin.chat.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import io.dcloud.uniplugin.base.GsonUtil;
import io.dcloud.uniplugin.base.HttpBaseResponse;
import io.dcloud.uniplugin.base.UtilTools;
import io.dcloud.uniplugin.chat.bean.Event;
import io.dcloud.uniplugin.chat.services.ChatGroupService;

import uni.dcloud.io.uniplugin_module.R;

/**
 * Renames a group; closes once the server confirms.
 */
public class ChatChangeGroupNameActivity extends BaseActivity {
    private EditText mGroupNameEt;
    /**
     * Taken from the "ConversationID" extra and passed to updateGroupName as the group to rename.
     */
    private String conversationID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        conversationID = intent.getStringExtra("ConversationID");
        mGroupNameEt = findViewById(R.id.et_group_name);
        mGroupNameEt.setText(UtilTools.nullToEmpty(intent.getStringExtra("ChatPageExtraDataGroupName")));
        setLeftIcon(v -> finish());
        setCenterText(getString(R.string.title_bar_center_text_change_group_name));
        setRightText(R.string.title_bar_right_text_confirm, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming means a name of only spaces counts as empty and is refused before any
                // request is made.
                String groupName = mGroupNameEt.getText().toString().trim();
                if (UtilTools.isEmpty(groupName)) {
                    Toast.makeText(ChatChangeGroupNameActivity.this, "群聊名称不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The spinner is hidden only in onEventBus, when an update-name event with data
                // arrives.
                showLoading();
                ChatGroupService.getInstance().updateGroupName(conversationID, groupName);
            }
        });
    }

    @Override
    public void onEventBus(Event event) {
        // Events with other actions, or with no data, are ignored and leave the loading indicator
        // showing.
        if (!ChatGroupService.ACTION_TYPE_UPDATE_GROUP_NAME.equals(event.getAction()) || event.getData() == null) {
            return;
        }
        hideLoading();
        String msg = ((Intent) event.getData()).getStringExtra("broadcast_msg");
        // response is null when the text does not parse, and that case gets the fixed failure
        // toast.
        HttpBaseResponse response = GsonUtil.jsonToBean(UtilTools.nullToEmpty(msg), HttpBaseResponse.class);
        if (response != null && response.isSucceed()) {
            finish();
        } else {
            Toast.makeText(this, response == null ? "修改失败" : response.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected boolean registerEventBus() {
        return true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.chat_change_group_name_layout;
    }
}
