package io.dcloud.uniplugin.base.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import io.dcloud.uniplugin.base.UtilTools;
import io.dcloud.uniplugin.chat.bean.Contact;
import io.dcloud.uniplugin.chat.bean.Department;
import io.dcloud.uniplugin.chat.websocket.event.UpdatePeerStateEvent;
import io.dcloud.uniplugin.chat.websocket.event.UpdateUserStateEvent;

import java.util.ArrayList;
import java.util.List;

import uni.dcloud.io.uniplugin_module.R;

/**
 * The Contacts and Departments tables. LeftPeer holds a contact's SIP peer number.
 */
public class ContactDAO {
    private static final String TAG = "ContactDAO";
    private static final String CONTACT_COLUMNS = "SELECT ID, LeftPeer, DisplayName, Type, Pid, Status, PeerStatus FROM Contacts ";
    private final DatabaseHelper mDatabaseHelper;

    public ContactDAO(Context context) {
        mDatabaseHelper = DatabaseHelper.getInstance(context);
    }

    /**
     * Replaces the stored contacts with the given ones.
     */
    public void importContactData(List<Contact> contacts) {
        SQLiteDatabase db = mDatabaseHelper.getConnection();
        db.beginTransaction();
        try {
            db.delete("Contacts", null, null);
            for (Contact contact : contacts) {
                ContentValues values = new ContentValues();
                values.put("ID", contact.get_id());
                values.put("LeftPeer", UtilTools.nullToEmpty(contact.getLeftPeer()));
                values.put("DisplayName", UtilTools.nullToEmpty(contact.getDisplayName()));
                values.put("Type", UtilTools.nullToEmpty(contact.getType()));
                values.put("Pid", contact.getPid());
                values.put("Status", contact.getStatus());
                values.put("PeerStatus", contact.getPeerStatus());
                db.insertWithOnConflict("Contacts", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d(TAG, "importContactData failed : " + e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Replaces the stored departments with the given ones.
     */
    public void importDepartmentsData(List<Department> departments) {
        SQLiteDatabase db = mDatabaseHelper.getConnection();
        db.beginTransaction();
        try {
            db.delete("Departments", null, null);
            for (Department department : departments) {
                ContentValues values = new ContentValues();
                values.put("ID", department.get_id());
                values.put("Name", UtilTools.nullToEmpty(department.getName()));
                values.put("Pid", UtilTools.nullToEmpty(department.getPid()));
                db.insertWithOnConflict("Departments", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d(TAG, "importDepartmentsData failed : " + e);
        } finally {
            db.endTransaction();
        }
    }

    public void updateContactsState(UpdateUserStateEvent.ParamsBean.ContentBean content) {
        ContentValues values = new ContentValues();
        values.put("Status", content.getStatus());
        mDatabaseHelper.getConnection().update("Contacts", values, "ID = ?", new String[]{content.get_id()});
    }

    public void updatePeerState(UpdatePeerStateEvent.ParamsBean.ContentBean content) {
        ContentValues values = new ContentValues();
        values.put("PeerStatus", content.getStatus());
        mDatabaseHelper.getConnection().update("Contacts", values, "LeftPeer = ?", new String[]{content.getPeer()});
    }

    public Contact getContactInfo(String contactID) {
        List<Contact> found = queryContacts("WHERE ID = ?", new String[]{UtilTools.nullToEmpty(contactID)});
        return found.isEmpty() ? null : found.get(0);
    }

    public Contact getContactInfoFromPhoneNumber(String peerNumber) {
        List<Contact> found = queryContacts("WHERE LeftPeer = ?", new String[]{UtilTools.nullToEmpty(peerNumber)});
        return found.isEmpty() ? null : found.get(0);
    }

    public List<Contact> getAllContacts() {
        return queryContacts("ORDER BY DisplayName", null);
    }

    public void getAllDepartments(ArrayList<Department> departments) {
        try (Cursor c = mDatabaseHelper.getConnection().rawQuery("SELECT ID, Name, Pid FROM Departments ORDER BY Name", null)) {
            while (c.moveToNext()) {
                Department department = new Department();
                department.set_id(DBHelper.getString(c, "ID"));
                department.setName(DBHelper.getString(c, "Name"));
                department.setPid(DBHelper.getString(c, "Pid"));
                departments.add(department);
            }
        }
    }

    /**
     * Adds, for each department, its contacts whose name or peer number contains the filter (all
     * of them when the filter is empty).
     */
    public void getAllContactsFromDepartments(ArrayList<Department> departments, ArrayList<ArrayList<Contact>> contacts, String filter) {
        String like = "%" + UtilTools.nullToEmpty(filter) + "%";
        for (Department department : departments) {
            contacts.add(new ArrayList<>(queryContacts("WHERE Pid = ? AND (DisplayName LIKE ? OR LeftPeer LIKE ?) ORDER BY DisplayName",
                    new String[]{department.get_id(), like, like})));
        }
    }

    private List<Contact> queryContacts(String where, String[] args) {
        List<Contact> contacts = new ArrayList<>();
        try (Cursor c = mDatabaseHelper.getConnection().rawQuery(CONTACT_COLUMNS + where, args)) {
            while (c.moveToNext()) {
                Contact contact = new Contact();
                contact.set_id(DBHelper.getString(c, "ID"));
                contact.setLeftPeer(DBHelper.getString(c, "LeftPeer"));
                contact.setDisplayName(DBHelper.getString(c, "DisplayName"));
                contact.setType(DBHelper.getString(c, "Type"));
                contact.setPid(DBHelper.getString(c, "Pid"));
                contact.setStatus(DBHelper.getInt(c, "Status"));
                contact.setPeerStatus(DBHelper.getString(c, "PeerStatus"));
                contact.setPicId(R.drawable.contact_normal);
                contacts.add(contact);
            }
        } catch (Exception e) {
            Log.d(TAG, "queryContacts failed : " + e);
        }
        return contacts;
    }
}
