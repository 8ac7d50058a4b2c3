package client.leash.myleash.com.leash;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import client.leash.myleash.com.leash.database.DatabaseManager;
import client.leash.myleash.com.leash.database.Leash;

/**
 * Second step of adding a tag: the connected appContext.leashToBeAdded gets a name, a description
 * and a photo (the app icon unless one is picked) and is saved as my tag.
 */
public class AddLeashDetailActivity extends PhotoPickerActivity {

    private AppContext appContext;
    private DatabaseManager databaseManager;
    private Leash leash;
    private EditText nameText;
    private EditText descriptionText;
    private boolean saved = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_leash_detail);

        appContext = (AppContext) getApplication();
        databaseManager = DatabaseManager.getInstance(this);
        leash = appContext.leashToBeAdded;

        nameText = (EditText) findViewById(R.id.detailFormName);
        descriptionText = (EditText) findViewById(R.id.detailFormDescription);
        imageView = (ImageView) findViewById(R.id.detailFormImage);
        findViewById(R.id.detailFormAlert).setVisibility(View.GONE);

        photo = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
        imageView.setImageBitmap(photo);
    }

    /**
     * Leaving without saving hands the connected tag to LeashWorld, which disconnects it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (isFinishing() && !saved) {
            appContext.disconnectAddLeash = leash;
        }
    }

    /**
     * Any row already stored for this MAC address (a tag seen while scanning) is replaced by the
     * new tag of type 1, which is then uploaded.
     */
    @Override
    protected void save() {
        String name = nameText.getText().toString();
        if (name.isEmpty()) {
            Toast.makeText(this, "Please fill in a name.", Toast.LENGTH_LONG).show();
            return;
        }
        String macAddress = leash.getMacaddress();
        String photoName = Helper.flattenMACAddress(macAddress);
        Helper.saveImage(photo, photoName);

        leash.setName(name);
        leash.setDescription(descriptionText.getText().toString());
        leash.setPhoto(photoName);
        leash.setType(Leash.LEASH_TYPE_MINE);
        leash.setUploaded(false);
        databaseManager.deleteLeash(macAddress);
        databaseManager.addMyLeash(leash);
        appContext.saveLeashToServer(leash);

        saved = true;
        appContext.disconnectAddLeash = null;
        Intent intent = new Intent(this, LeashWorld.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
