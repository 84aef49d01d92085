/*
 * Declares no members, so everything the screen does comes from BaseActivity.
 */
package cn.galbetec.activity;

public class AuthStateActivity extends BaseActivity {
}
