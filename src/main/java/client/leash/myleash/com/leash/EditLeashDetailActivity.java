package client.leash.myleash.com.leash;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import client.leash.myleash.com.leash.database.DatabaseManager;
import client.leash.myleash.com.leash.database.Leash;

/**
 * Edits the name, description, photo and out-of-range alert of appContext.detailLeash, or deletes
 * it.
 */
public class EditLeashDetailActivity extends PhotoPickerActivity {

    private AppContext appContext;
    private DatabaseManager databaseManager;
    private Leash leash;
    private EditText nameText;
    private EditText descriptionText;
    private CheckBox alertBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_leash_detail);

        appContext = (AppContext) getApplication();
        databaseManager = DatabaseManager.getInstance(this);
        leash = appContext.detailLeash;

        nameText = (EditText) findViewById(R.id.detailFormName);
        descriptionText = (EditText) findViewById(R.id.detailFormDescription);
        alertBox = (CheckBox) findViewById(R.id.detailFormAlert);
        imageView = (ImageView) findViewById(R.id.detailFormImage);

        nameText.setText(leash.getName());
        descriptionText.setText(leash.getDescription());
        alertBox.setChecked(leash.getAlertInt() == 1);
        imageView.setImageBitmap(Helper.loadImage(leash.getPhoto()));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit_leash, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_delete) {
            delete();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The edited tag is stored as not uploaded, so the next scan's end sends it to the server.
     */
    @Override
    protected void save() {
        if (photo != null) {
            String photoName = Helper.flattenMACAddress(leash.getMacaddress());
            Helper.saveImage(photo, photoName);
            leash.setPhoto(photoName);
        }
        leash.setName(nameText.getText().toString());
        leash.setDescription(descriptionText.getText().toString());
        leash.setAlert(alertBox.isChecked());
        leash.setUploaded(false);
        databaseManager.updateLeash(leash);
        appContext.detailLeash = leash;
        finish();
    }

    /**
     * The tag stays stored as deleted (type 3) until the server has been told.
     */
    private void delete() {
        appContext.saveDeletedToDatabase(leash);
        appContext.disconnectBluetoothGatt(leash);
        Intent intent = new Intent(this, LeashWorld.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
