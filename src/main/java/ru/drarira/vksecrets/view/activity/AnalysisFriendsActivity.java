/*
 * Menu of friend-analysis reports for one user. Each row is a LinearLayout whose click opens
 * AFResultActivity with a different AF_TYPE constant and the same user id, so the report logic
 * lives entirely in that screen. The last row instead opens AllCommonFriendsActivity with the user
 * id under its own key. Every listener reads the userId field at click time, so the id must be set
 * in onCreate before any row can be tapped.
 */
package ru.drarira.vksecrets.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import ru.drarira.vksecrets.R;
import ru.drarira.vksecrets.view.activity.base.BaseActivity;

public class AnalysisFriendsActivity extends BaseActivity {
    /**
     * Extra key the caller uses to pass the analysed user's id; its text matches the key that
     * AllCommonFriendsActivity uses.
     */
    public static String USER_ID = "USER_ID";

    /**
     * Copied from the launching intent and forwarded unchanged to every report screen; it is null
     * if the caller did not supply it.
     */
    private String userId;


    /**
     * Row views kept as fields only so their click listeners can be attached; nothing else reads
     * them after onCreate.
     */
    private LinearLayout cityLL;
    private LinearLayout sexLL;
    private LinearLayout ageLL;
    private LinearLayout universityLL;
    private LinearLayout facultyLL;
    private LinearLayout monthLL;
    private LinearLayout zodiakLL;

    /**
     * The second group of rows, covering relationship and personal-views fields; they are wired
     * the same way as the first group.
     */
    private LinearLayout relationLL;
    private LinearLayout mainLifeLL;
    private LinearLayout mainPeopleLL;
    private LinearLayout smockingLL;
    private LinearLayout alcoLL;
    private LinearLayout politLL;
    private LinearLayout religionLL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_analysis_friends);
        setTitle("Анализ друзей");

        // Must run before any listener is attached, because every handler below forwards this
        // field.
        userId = getIntent().getStringExtra(USER_ID);

        cityLL = (LinearLayout) findViewById(R.id.cityLL);
        cityLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A fresh Intent is built on each click, so repeated taps open separate report
                // screens with the same extras.
                Intent intent = new Intent(getActivity(), AFResultActivity.class);
                // AF_TYPE selects which statistic AFResultActivity computes; here it is the city
                // breakdown.
                intent.putExtra(AFResultActivity.AF_TYPE, AFResultActivity.AF_CITY);
                intent.putExtra(AFResultActivity.USER_ID, userId);
                startActivity(intent);
            }
        });
        sexLL = (LinearLayout) findViewById(R.id.sexLL);
        sexLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), AFResultActivity.class);
                // Same launch pattern; only the AF_TYPE value differs from row to row.
                intent.putExtra(AFResultActivity.AF_TYPE, AFResultActivity.AF_SEX);
                intent.putExtra(AFResultActivity.USER_ID, userId);
                startActivity(intent);
            }
        });
        ageLL = (LinearLayout) findViewById(R.id.ageLL);
        ageLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), AFResultActivity.class);
                // Age report; the user id travels under AFResultActivity.USER_ID, not this class's
                // own key.
                intent.putExtra(AFResultActivity.AF_TYPE, AFResultActivity.AF_AGE);
                intent.putExtra(AFResultActivity.USER_ID, userId);
                startActivity(intent);
            }
        });
        universityLL = (LinearLayout) findViewById(R.id.universityLL);
        universityLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), AFResultActivity.class);
                // University report.
                intent.putExtra(AFResultActivity.AF_TYPE, AFResultActivity.AF_UNIVERSITY);
                intent.putExtra(AFResultActivity.USER_ID, userId);
                startActivity(intent);
            }
        });
        facultyLL = (LinearLayout) findViewById(R.id.facultyLL);
        facultyLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), AFResultActivity.class);
                // Faculty report.
                intent.putExtra(AFResultActivity.AF_TYPE, AFResultActivity.AF_FACULTY);
                intent.putExtra(AFResultActivity.USER_ID, userId);
                startActivity(intent);
            }
        });
        monthLL = (LinearLayout) findViewById(R.id.monthLL);
        monthLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), AFResultActivity.class);
                // Birth-month report.
                intent.putExtra(AFResultActivity.AF_TYPE, AFResultActivity.AF_MONTH);
                intent.putExtra(AFResultActivity.USER_ID, userId);
                startActivity(intent);
            }
        });
        zodiakLL = (LinearLayout) findViewById(R.id.zodiakLL);
        zodiakLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), AFResultActivity.class);
                // AF_ZODIAK report, for the zodiakLL row.
                intent.putExtra(AFResultActivity.AF_TYPE, AFResultActivity.AF_ZODIAK);
                intent.putExtra(AFResultActivity.USER_ID, userId);
                startActivity(intent);
            }
        });

        relationLL = (LinearLayout) findViewById(R.id.relationLL);
        relationLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), AFResultActivity.class);
                // AF_RELATION report.
                intent.putExtra(AFResultActivity.AF_TYPE, AFResultActivity.AF_RELATION);
                intent.putExtra(AFResultActivity.USER_ID, userId);
                startActivity(intent);
            }
        });
        mainLifeLL = (LinearLayout) findViewById(R.id.mainLifeLL);
        mainLifeLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), AFResultActivity.class);
                // AF_MAIN_LIFE report.
                intent.putExtra(AFResultActivity.AF_TYPE, AFResultActivity.AF_MAIN_LIFE);
                intent.putExtra(AFResultActivity.USER_ID, userId);
                startActivity(intent);
            }
        });
        mainPeopleLL = (LinearLayout) findViewById(R.id.mainPeopleLL);
        mainPeopleLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), AFResultActivity.class);
                // The mainPeopleLL row sends AF_PEOPLE_LIFE, so the constant's name does not
                // follow the row's name; keep them paired if either is renamed.
                intent.putExtra(AFResultActivity.AF_TYPE, AFResultActivity.AF_PEOPLE_LIFE);
                intent.putExtra(AFResultActivity.USER_ID, userId);
                startActivity(intent);
            }
        });
        smockingLL = (LinearLayout) findViewById(R.id.smockingLL);
        smockingLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), AFResultActivity.class);
                // AF_SMOCKING report.
                intent.putExtra(AFResultActivity.AF_TYPE, AFResultActivity.AF_SMOCKING);
                intent.putExtra(AFResultActivity.USER_ID, userId);
                startActivity(intent);
            }
        });
        alcoLL = (LinearLayout) findViewById(R.id.alcoLL);
        alcoLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), AFResultActivity.class);
                // AF_ALCO report.
                intent.putExtra(AFResultActivity.AF_TYPE, AFResultActivity.AF_ALCO);
                intent.putExtra(AFResultActivity.USER_ID, userId);
                startActivity(intent);
            }
        });
        politLL = (LinearLayout) findViewById(R.id.politLL);
        politLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), AFResultActivity.class);
                // AF_POLITIC report.
                intent.putExtra(AFResultActivity.AF_TYPE, AFResultActivity.AF_POLITIC);
                intent.putExtra(AFResultActivity.USER_ID, userId);
                startActivity(intent);
            }
        });
        religionLL = (LinearLayout) findViewById(R.id.religionLL);
        religionLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), AFResultActivity.class);
                // AF_RELIGION report, the last of the AFResultActivity rows.
                intent.putExtra(AFResultActivity.AF_TYPE, AFResultActivity.AF_RELIGION);
                intent.putExtra(AFResultActivity.USER_ID, userId);
                startActivity(intent);
            }
        });
        // common friends with each friend
        findViewById(R.id.commonLL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This row goes to a different screen, which fetches the friends and their mutual
                // friends itself; only the user id is needed.
                Intent intent = new Intent(getActivity(), AllCommonFriendsActivity.class);
                intent.putExtra(AllCommonFriendsActivity.USER_ID, userId);
                startActivity(intent);
            }
        });
    }
}
