/*
 * Builds and runs the form for creating a challenge or an arena. initData copies the preselected
 * receiver id and name from the launching intent, and initView then binds the fields, fills the
 * spinners and wires the listeners. The type spinner sets mChallengeType and decides which rows
 * are visible, and the arena spinner also changes the limits and players rows. Touching the
 * players field opens a user search, and its result comes back through onViewResult. The create
 * button checks the input, builds a Challenge and sends it with Challenge.newChallengeArena, then
 * on success offers to start the returned challenge.
 */
package cn.telvebex.gamecommunity.view;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import cn.telvebex.gamecommunity.activity.BaseActivity;
import cn.telvebex.gamecommunity.activity.CommunityChildActivity;
import cn.telvebex.gamecommunity.api.GameCommunityMain;
import cn.telvebex.gamecommunity.db.DBHelper;
import cn.telvebex.gamecommunity.resource.Category;
import cn.telvebex.gamecommunity.resource.Challenge;
import cn.telvebex.gamecommunity.resource.ListItem;
import cn.telvebex.gamecommunity.utility.ResourcesUtil;
import cn.telvebex.gamecommunity.utility.Util;

import java.util.List;

public class ChallengeCreateArenaView extends BaseView {

  /**
   * Set from the launching intent and replaced by the user-search result; the create button
   * requires it to be non-empty when the selected type needs explicit receivers.
   */
  private String mReceiverIds;// 接收挑战的人
  /**
   * Shown in the players field and formatted into the failure and one-to-many messages; null when
   * the intent carried no userName extra.
   */
  private String mReceiverNames;// 接收挑战的人
  private EditText mEdtTimes;
  private EditText mEdtArenaName;
  private EditText mEdtArenaPlayers;

  private Spinner mSpinnerType;
  private Spinner mSpinnerPeople;
  private Spinner mSpinnerHonor;

  /**
   * Value of the selected type item. 0 and 1 get their own handling and anything greater is
   * treated as an arena; it stays 0 until the type listener first fires.
   */
  private int mChallengeType;
  private Spinner mSpinnerCross;
  private LinearLayout mLnlGameCross;
  private LinearLayout mLncArenaHonor;
  private LinearLayout mLncArenaPeople;
  private LinearLayout mLnlArenaPlayers;
  private LinearLayout mLnlArenaName;

  private Spinner mSpinnerLimits;
  private LinearLayout mLnlPeopleLimits;
  private Spinner mSpinnerTime;

  public ChallengeCreateArenaView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public void initData(Intent intent) {
    // A null intent leaves both receiver fields null, so the players field starts empty.
    if (intent != null) {
      mReceiverIds = intent.getStringExtra("userId");
      mReceiverNames = intent.getStringExtra("userName");
    }
  }

  @Override
  public void initView() {
    mEdtArenaName = (EditText) findViewById(ResourcesUtil.getId("gcEdtArenaName"));
    // Prefills the arena name by formatting the current user's name into a localized template.
    mEdtArenaName.setText(String.format(mContext.getString(ResourcesUtil.getString("gc_challenge_arena_name")),
        GameCommunityMain.getInstance().getCurrentUser().getName()));
    mEdtTimes = (EditText) findViewById(ResourcesUtil.getId("gcEdtTryCount"));
    // Puts the cursor after any default text in the try-count field.
    mEdtTimes.setSelection(mEdtTimes.getText().length());

    mEdtArenaPlayers = (EditText) findViewById(ResourcesUtil.getId("gcEdtArenaPlayers"));
    mEdtArenaPlayers.setText(mReceiverNames);
    mEdtArenaPlayers.setOnTouchListener(new View.OnTouchListener() {

      @Override
      public boolean onTouch(final View v, final MotionEvent mv) {
        // Acts only on finger-up so that one tap launches one search; returning false still lets
        // the EditText handle the touch itself.
        if (mv.getAction() == MotionEvent.ACTION_UP) {
          Intent intent = new Intent(mContext, CommunityChildActivity.class);
          // Type 0 limits the search to a single user; other types pass the selected limit value,
          // which must parse as an integer.
          if (mChallengeType == 0) {
            intent.putExtra("searchUserCount", 1);
          } else {
            intent.putExtra("searchUserCount",
                Integer.valueOf(((ListItem) mSpinnerLimits.getSelectedItem()).getValue()));
          }
          intent.putExtra("challengeType", mChallengeType);
          intent.putExtra("userIds", mReceiverIds);
          intent.putExtra("viewKey", "SEARCH_USER");
          // Request code 4; the chosen ids and names are applied in onViewResult.
          mActivity.startActivityForResult(intent, 4);
        }

        return false;
      }
    });

    mSpinnerType = (Spinner) findViewById(ResourcesUtil.getId("gcSpinnerChallengeType"));
    mSpinnerPeople = (Spinner) findViewById(ResourcesUtil.getId("gcSpinnerArenaPeople"));
    mSpinnerLimits = (Spinner) findViewById(ResourcesUtil.getId("gcSpinnerLimits"));
    mSpinnerTime = (Spinner) findViewById(ResourcesUtil.getId("gcSpinnerTryTime"));

    mSpinnerHonor = (Spinner) findViewById(ResourcesUtil.getId("gcSinnerArenaHonor"));
    mSpinnerCross = (Spinner) findViewById(ResourcesUtil.getId("gcSpinnerGameCross"));
    mLnlPeopleLimits = (LinearLayout) findViewById(ResourcesUtil.getId("gcLnlArenaPlayerLimits"));
    // Hidden at first; the type and arena listeners decide whether it shows.
    mLnlPeopleLimits.setVisibility(View.GONE);

    mLnlGameCross = (LinearLayout) findViewById(ResourcesUtil.getId("gcLnlArenaGameCross"));
    mLnlArenaPlayers = (LinearLayout) findViewById(ResourcesUtil.getId("gcLnlArenaPlayers"));
    mLnlArenaPlayers.setVisibility(View.VISIBLE);

    mLncArenaHonor = (LinearLayout) findViewById(ResourcesUtil.getId("gcLnlArenaHonor"));
    mLncArenaPeople = (LinearLayout) findViewById(ResourcesUtil.getId("gcLnlArenaPeople"));
    mLnlArenaName = (LinearLayout) findViewById(ResourcesUtil.getId("gcLnlArenaName"));

    ArrayAdapter<ListItem> arrayAdapter = new ArrayAdapter<ListItem>(mContext, android.R.layout.simple_spinner_item,
        Util.getSubCategories("ChallengeTypeNew", true));
    arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    mSpinnerType.setAdapter(arrayAdapter);

    arrayAdapter = new ArrayAdapter<ListItem>(mContext, android.R.layout.simple_spinner_item,
        Util.getSubCategories("ChallengeTime"));
    arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    mSpinnerTime.setAdapter(arrayAdapter);

    arrayAdapter = new ArrayAdapter<ListItem>(mContext, android.R.layout.simple_spinner_item,
        Util.getSubCategories("ChallengeHornor"));
    arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    mSpinnerHonor.setAdapter(arrayAdapter);

    arrayAdapter = new ArrayAdapter<ListItem>(mContext, android.R.layout.simple_spinner_item,
        Util.getSubCategories("ChallengePepole"));
    arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    mSpinnerLimits.setAdapter(arrayAdapter);

    arrayAdapter = new ArrayAdapter<ListItem>(mContext, android.R.layout.simple_spinner_item,
        Util.getSubCategories("ArenaType"));
    arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    mSpinnerPeople.setAdapter(arrayAdapter);
    // Selects the first arena entry up front so the arena listener has a selected item to read.
    mSpinnerPeople.setSelection(0, true);

    mSpinnerPeople.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Arena value 4 shows the limits row and hides the players row. Value 2 shows both rows,
        // and any other value hides both. This listener and the type listener both set these two
        // rows, so the one that fired last wins.
        if (4 == Integer.parseInt(((ListItem) mSpinnerPeople.getSelectedItem()).getValue())) {
          mLnlPeopleLimits.setVisibility(View.VISIBLE);
          mLnlArenaPlayers.setVisibility(View.GONE);
        } else if (2 == Integer.parseInt(((ListItem) mSpinnerPeople.getSelectedItem()).getValue())) {
          mLnlPeopleLimits.setVisibility(View.VISIBLE);
          mLnlArenaPlayers.setVisibility(View.VISIBLE);
        } else {
          mLnlPeopleLimits.setVisibility(View.GONE);
          mLnlArenaPlayers.setVisibility(View.GONE);
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {

      }

    });

    mSpinnerType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Stored for the search launcher and the create button; the raw value must parse as an
        // integer.
        mChallengeType = Integer.parseInt(((ListItem) mSpinnerType.getSelectedItem()).getValue());
        switch (mChallengeType) {
          // One-to-one: only the players row remains, with no limits, name, honor or arena rows.
          case 0:
            mLnlArenaName.setVisibility(View.GONE);
            mLncArenaHonor.setVisibility(View.GONE);
            mLncArenaPeople.setVisibility(View.GONE);
            mLnlArenaPlayers.setVisibility(View.VISIBLE);

            mLnlPeopleLimits.setVisibility(View.GONE);
            break;
          // One-to-many: players plus a limit on how many can be picked.
          case 1:
            mLnlArenaName.setVisibility(View.GONE);
            mLnlArenaPlayers.setVisibility(View.VISIBLE);

            mLncArenaHonor.setVisibility(View.GONE);
            mLnlPeopleLimits.setVisibility(View.VISIBLE);
            mLncArenaPeople.setVisibility(View.GONE);
            break;
          // Any arena type shows every row.
          default:
            mLncArenaHonor.setVisibility(View.VISIBLE);
            mLnlPeopleLimits.setVisibility(View.VISIBLE);
            mLncArenaPeople.setVisibility(View.VISIBLE);
            mLnlArenaPlayers.setVisibility(View.VISIBLE);
            mLnlArenaName.setVisibility(View.VISIBLE);
            break;
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });

    ((Button) findViewById(ResourcesUtil.getId("gcBtnCreate"))).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // An empty field shows the invalid-times message; non-numeric text would fail in parseInt.
        String strTryCount = mEdtTimes.getText().toString();
        if (!TextUtils.isEmpty(strTryCount)) {
          final int tryCount = Integer.parseInt(strTryCount);
          if (tryCount >= 1) {
            ListItem arenaItem = (ListItem) mSpinnerPeople.getSelectedItem();
            // Receivers are mandatory for types 0 and 1 and for arena value 2. For example, type 3
            // with arena value 4 and no receivers still passes.
            boolean needReceiver = (mChallengeType == 0
                || mChallengeType == 1
                || 2 == Integer.parseInt(arenaItem.getValue()));
            if (!TextUtils.isEmpty(mReceiverIds) || !needReceiver) {
              ListItem limitItem = (ListItem) mSpinnerLimits.getSelectedItem();
              final Challenge challenge = new Challenge();
              challenge.setChallengeType(mChallengeType);
              // For arenas a name is required, and the challenge type set just above is replaced
              // by the arena item's value, so the server receives the arena value instead of
              // mChallengeType.
              if (mChallengeType > 1) {
                if (TextUtils.isEmpty(mEdtArenaName.getText().toString())) {
                  Util.showMessage(mContext, ResourcesUtil.getString("gc_challenge_arena_name_empty"));
                  return;
                }

                challenge.setChallengeType(Integer.valueOf(arenaItem.getValue()));
                challenge.setPeopleNum(Integer.valueOf(limitItem.getValue()));
              } else if (mChallengeType == 0) {
                // One-to-one always targets exactly one person.
                challenge.setPeopleNum(1);
              } else {
                challenge.setPeopleNum(Integer.valueOf(limitItem.getValue()));
              }
              challenge.setTryCount(tryCount);
              String dealLine = ((ListItem) mSpinnerTime.getSelectedItem()).getValue();
              challenge.setTryTime(dealLine);
              challenge.receiverIds = mReceiverIds;

              // When getGameCross found no categories the spinner has no adapter and this is null,
              // so no cross id is set. Picking the unrestricted entry sets an empty id.
              ListItem arenaCorssItem = (ListItem) mSpinnerCross.getSelectedItem();
              if (arenaCorssItem != null) {
                challenge.setChallengeCrossId(arenaCorssItem.getValue());
              }

              challenge.setHonorPointsUse(
                  Integer.parseInt(((ListItem) mSpinnerHonor.getSelectedItem()).getValue()));

              // Both callbacks close this dialog, so it never stays open after a reply.
              Util.showProgressDialog(mActivity, ResourcesUtil.getString("gc_processing"));
              Challenge.newChallengeArena(challenge, new Challenge.NewChallengeCallback() {

                @Override
                public void onFailure(final String message) {
                  Util.showMessage(mContext, message);
                  Util.closeProgressDialog();
                }

                @Override
                public void onSuccess(final String prompt, final Challenge returnChallenge) {
                  Util.closeProgressDialog();
                  // A success reply without a challenge is reported as a failure naming the
                  // receivers.
                  if (returnChallenge == null) {
                    Util.showMessage(mContext, String
                        .format(mContext.getString(ResourcesUtil.getString("gc_challenge_faied")), mReceiverNames));
                  } else {
                    String msg = "";
                    // Arenas use a fixed message, and types 0 and 1 format the receiver names into
                    // theirs.
                    if (mChallengeType > 1) {
                      msg = mContext.getString(ResourcesUtil.getString("gc_challenge_dialog_arena"));
                    } else {
                      msg = String.format(mContext.getString(ResourcesUtil.getString("gc_challenge_dialog_1vn")),
                          mReceiverNames);
                    }

                    Util.showConfirmDialog(mContext, msg, ResourcesUtil.getString("gc_dialog_sure"),
                        ResourcesUtil.getString("gc_dialog_process_later"), new View.OnClickListener() {

                          @Override
                          public void onClick(View v) {
                            // Without a challenge id there is nothing to start, so only a message
                            // is shown.
                            if (TextUtils.isEmpty(returnChallenge.getChallengeId())) {
                              Util.showMessage(mContext,
                                  ResourcesUtil.getString("gc_challenge_no_avail_challenge"));
                            } else {
                              // 发送启动参数
                              GameCommunityMain.getInstance()
                                  .setCurrentChallengeId(returnChallenge.getChallengeId());
                              // Stores both ids on the GameCommunityMain singleton, then calls the
                              // delegate when one is registered and finally runs
                              // BaseActivity.exit.
                              GameCommunityMain.getInstance()
                                  .setCurrentChallengeCrossId(returnChallenge.getChallengeCrossId());
                              if (GameCommunityMain.getInstance().getChallengeDelegate() != null) {
                                GameCommunityMain.getInstance().getChallengeDelegate()
                                    .challenge();
                              }
                              BaseActivity.exit();
                            }
                          }

                        }, new View.OnClickListener() {

                          // Process later does nothing here; the challenge stays created on the
                          // server side.
                          @Override
                          public void onClick(View v) {
                          }

                        });
                  }
                }

              });
            } else {
              Util.showMessage(mContext, ResourcesUtil.getString("gc_challenge_people_empty"));
            }
          } else {
            Util.showMessage(mContext, ResourcesUtil.getString("gc_challenge_need_avail_times"));
          }
        } else {
          Util.showMessage(mContext, ResourcesUtil.getString("gc_challenge_need_avail_times"));
        }
      }
    });

    ((Button) findViewById(ResourcesUtil.getId("gcBtnCancel")))
        .setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            // Cancel just finishes the hosting activity; nothing is sent.
            mActivity.finish();
          }
        });

    // Fills the cross spinner last, after all listeners are attached.
    getGameCross();
  }

  @Override
  public void fetchData() {
  }

  private void getGameCross() {
    // Loads the cross categories from the local database.
    List<Category> challegeCroos = DBHelper.getHelper(mContext).getCategories("-2");
    if (challegeCroos != null && !challegeCroos.isEmpty()) {
      // One extra slot holds the unrestricted entry at index 0. For example, 3 categories give an
      // array of 4 with the categories at indexes 1 to 3.
      int size = challegeCroos.size() + 1;
      ListItem[] listItems = new ListItem[size];
      // The empty key makes the create button send an empty cross id for this choice.
      listItems[0] = new ListItem("", mContext.getString(ResourcesUtil.getString("gc_unrestricted")));
      int i = 1;
      for (Category cat : challegeCroos) {
        listItems[i++] = new ListItem(cat.getKey(), cat.getName());
      }
      ArrayAdapter<ListItem> arrayAdapter = new ArrayAdapter<ListItem>(mContext, android.R.layout.simple_spinner_item,
          listItems);
      arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      mSpinnerCross.setAdapter(arrayAdapter);
      mLnlGameCross.setVisibility(View.VISIBLE);
    } else {
      // With no categories the row is hidden and the spinner keeps no adapter.
      mLnlGameCross.setVisibility(View.GONE);
    }
  }

  @Override
  public void onViewResult(final int resultCode, final Intent data) {
    super.onViewResult(resultCode, data);
    // Only result code 11 carries picked users; other codes and null data leave the receivers
    // unchanged.
    if (resultCode == 11) {
      if (data != null) {
        mReceiverIds = data.getStringExtra("userIds");
        mReceiverNames = data.getStringExtra("userNames");
        mEdtArenaPlayers.setText(mReceiverNames);
        // Moves the cursor after the new names.
        mEdtArenaPlayers.setSelection(mReceiverNames.length());
      }
    }
  }

  @Override
  public void refresh() {
  }
}
