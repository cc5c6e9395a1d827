/*
 * Collects search conditions for users: nickname, phone number, province, city and sex. The search
 * button opens CommunityChildActivity with viewKey SEARCH_USER_RESULT and these values as extras,
 * and the back button finishes the hosting activity. fetchData and refresh are empty, because the
 * form loads nothing.
 */
package cn.telvebex.gamecommunity.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import cn.telvebex.gamecommunity.activity.CommunityChildActivity;
import cn.telvebex.gamecommunity.resource.ListItem;
import cn.telvebex.gamecommunity.utility.ResourcesUtil;
import cn.telvebex.gamecommunity.utility.Util;

public class SearchUserConditionView extends BaseView {

    private EditText mEdtProvince;
    private EditText mEdtCity;
    private Spinner mSpinnerSex;
    private EditText mEdtPhoneNumber;
    private EditText mEdtNickName;

    public SearchUserConditionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void fetchData() {

    }

    @Override
    public void initView() {
        mEdtPhoneNumber = (EditText) findViewById(ResourcesUtil.getId("gcEdtPhoneNumber"));
        mEdtNickName = (EditText) findViewById(ResourcesUtil.getId("gcEdtNickName"));
        mEdtProvince = (EditText) findViewById(ResourcesUtil.getId("gcEdtProvince"));
        mEdtCity = (EditText) findViewById(ResourcesUtil.getId("gcEdtCity"));

        mSpinnerSex = (Spinner) findViewById(ResourcesUtil.getId("gcSpinnerSex"));
        // Spinner entries are ListItem objects from Util.getSubCategories("UserSexType");
        // ArrayAdapter shows each one through its toString.
        ArrayAdapter<ListItem> adapter = new ArrayAdapter<ListItem>(mActivity,
                android.R.layout.simple_spinner_item,
                Util.getSubCategories("UserSexType"));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerSex.setAdapter(adapter);
        Button btnSearch = (Button) findViewById(ResourcesUtil.getId("gcBtnSearch"));
        btnSearch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, CommunityChildActivity.class);
                intent.putExtra("viewKey", "SEARCH_USER_RESULT");
                // Fields are read when the button is clicked, so an empty field is sent as an
                // empty string.
                intent.putExtra("name", mEdtNickName.getText().toString());
                intent.putExtra("tel", mEdtPhoneNumber.getText().toString());
                intent.putExtra("province", mEdtProvince.getText().toString());
                intent.putExtra("city", mEdtCity.getText().toString());
                // The extra carries the chosen item's value, not its shown label.
                intent.putExtra("sex", ((ListItem) mSpinnerSex.getSelectedItem()).getValue());
                mActivity.startActivity(intent);
            }
        });

        Button btnBack = (Button) findViewById(ResourcesUtil.getId("gcBtnBack"));
        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mActivity.finish();
            }
        });
    }

    @Override
    public void refresh() {

    }

}
