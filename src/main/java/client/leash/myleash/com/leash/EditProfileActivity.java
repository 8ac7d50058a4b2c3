package client.leash.myleash.com.leash;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.Map;

/**
 * Edits the user's first name, last name and profile photo, which is kept as the image "photo".
 */
public class EditProfileActivity extends PhotoPickerActivity {

    private AppContext appContext;
    private EditText nameText;
    private EditText surnameText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        appContext = (AppContext) getApplication();
        nameText = (EditText) findViewById(R.id.profileName);
        surnameText = (EditText) findViewById(R.id.profileSurname);
        imageView = (ImageView) findViewById(R.id.profileImage);

        Map<String, ?> loginDetails = appContext.getLoginDetails();
        nameText.setText((String) loginDetails.get(AppContext.PREF_USER_NAME));
        surnameText.setText((String) loginDetails.get(AppContext.PREF_USER_SURNAME));
        Bitmap image = Helper.loadImage("photo");
        if (image != null) {
            imageView.setImageBitmap(image);
        }
    }

    @Override
    protected void save() {
        if (photo != null) {
            Helper.saveImage(photo, "photo");
        }
        HashMap<String, String> userDetails = new HashMap<String, String>();
        userDetails.put(AppContext.PREF_USER_NAME, nameText.getText().toString());
        userDetails.put(AppContext.PREF_USER_SURNAME, surnameText.getText().toString());
        appContext.setUpdateUserDetails(userDetails);
        appContext.updateUserDetails();
        finish();
    }
}
