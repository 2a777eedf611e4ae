/*
 * Names the server's integer result codes in blocks of one hundred. 10000 is success, and 101xx,
 * 102xx, 103xx and 104xx hold account, session, user and record errors. Each code is its block's
 * base plus a small offset. They are plain ints, so they can be compared with
 * HttpResponse.getResultCode().
 */
package com.evremex.health.server;

public class ErrorCode {
  public static final int BASE_CODE = 10_000;
  /**
   * Equals BASE_CODE, so success is exactly 10000, and every error code below is larger.
   */
  public static final int ERROR_SUCCESS = BASE_CODE; // 操作成功
  /**
   * This base is written as a literal rather than derived from BASE_CODE; the account codes run
   * from 10101 to 10126.
   */
  public static final int ERROR_ACCOUNT_BASE = 10100;
  public static final int ERROR_ACCOUNT_REGISTER_FROM_MISS = ERROR_ACCOUNT_BASE + 1; // 注册来源缺失
  public static final int ERROR_ACCOUNT_NAME_MISS = ERROR_ACCOUNT_BASE + 2; // 账号名缺失
  public static final int ERROR_ACCOUNT_NAME_ALREADY_EXISTS = ERROR_ACCOUNT_BASE + 3; // 账号已经存在
  public static final int ERROR_ACCOUNT_NAME_FORMAT_ERROR = ERROR_ACCOUNT_BASE + 4; // 账号名格式错误
  public static final int ERROR_ACCOUNT_PHONE_NUMBER_MISS = ERROR_ACCOUNT_BASE + 5; // 电话号缺失
  public static final int ERROR_ACCOUNT_PHONE_EXISTS = ERROR_ACCOUNT_BASE + 6; // 手机号码已经存在
  public static final int ERROR_ACCOUNT_PHONE_FORMAT_ERROR = ERROR_ACCOUNT_BASE + 7; // 手机号格式错误
  public static final int ERROR_ACCOUNT_PLAIN_PASSWORD_MISS = ERROR_ACCOUNT_BASE + 8; // 密码未提供
  public static final int ERROR_ACCOUNT_PASSWORD_LENGTH_ERROR = ERROR_ACCOUNT_BASE + 9; // 密码长度错误
  public static final int ERROR_ACCOUNT_VERCODE_SEND_ERROR = ERROR_ACCOUNT_BASE + 10; // 验证码发送失败
  public static final int ERROR_ACCOUNT_VERCODE_MISS = ERROR_ACCOUNT_BASE + 11; // 验证码缺失
  public static final int ERROR_ACCOUNT_VERCODE_MISMATCH = ERROR_ACCOUNT_BASE + 12; // 验证码不匹配
  public static final int ERROR_ACCOUNT_VERCODE_NOT_EXIST = ERROR_ACCOUNT_BASE + 13; // 验证码不存在
  /**
   * Worked value: 10100 + 14 = 10114. The session block has its own not-found codes, 10204 and
   * 10220, so a check for a missing account must name the constant from the right block.
   */
  public static final int ERROR_ACCOUNT_DOES_NOT_EXIST = ERROR_ACCOUNT_BASE + 14; // 用户不存在
  public static final int ERROR_ACCOUNT_ACCOUNT_FORMAT_ERROR = ERROR_ACCOUNT_BASE + 15; // 用户信息格式错误
  public static final int ERROR_ACCOUNT_ACCOUNT_MISS = ERROR_ACCOUNT_BASE + 16; // 用户信息缺失
  public static final int ERROR_ACCOUNT_NOT_BIND_PHONE = ERROR_ACCOUNT_BASE + 17; // 未绑定手机号
  public static final int ERROR_ACCOUNT_PASSWORD_MIX_ALPHABET_NUMBER = ERROR_ACCOUNT_BASE + 18; // 密码必须同时包含字母和数字
  /**
   * The two throttling codes sit next to each other: 10119 for password resets and 10120 for
   * registration.
   */
  public static final int ERROR_ACCOUNT_PASSWORD_REST_FUSED = ERROR_ACCOUNT_BASE + 19; // 重置密码太过频繁
  public static final int ERROR_ACCOUNT_REGISTER_FUSED = ERROR_ACCOUNT_BASE + 20; // 注册太过频繁
  public static final int ERROR_ACCOUNT_EMAIL_MISS = ERROR_ACCOUNT_BASE + 21; // 邮件缺失
  public static final int ERROR_ACCOUNT_EMAIL_ALREADY_EXISTS = ERROR_ACCOUNT_BASE + 22; // 邮箱已经存在
  public static final int ERROR_ACCOUNT_EMAIL_FORMAT_ERROR = ERROR_ACCOUNT_BASE + 23; // 邮箱格式错误
  public static final int ERROR_ACCOUNT_EMAIL_LEMGTH_TOO_LONG = ERROR_ACCOUNT_BASE + 24; // 注册的email过长
  /**
   * 10125 reports a missing token, which is distinct from the session block's cookie code 10207.
   */
  public static final int ERROR_ACCOUNT_TOKEN_MISS = ERROR_ACCOUNT_BASE + 25; // token 缺失
  public static final int ERROR_ACCOUNT_EMAIL_NOT_EXIST = ERROR_ACCOUNT_BASE + 26; // email 不存在


  /**
   * Session codes run from 10201 to 10221. Several repeat account-block conditions, such as a
   * missing account name, which is 10102 in the account block and 10210 here.
   */
  public static final int ERROR_SESSION_BASE = 10200; //session错误码
  public static final int ERROR_SESSION_LOGIN_FROM_MISS = ERROR_SESSION_BASE + 1; //登陆来源缺失
  public static final int ERROR_SESSION_PLAIN_PASSWORD_MISS = ERROR_SESSION_BASE + 2; //密码缺失
  /**
   * Password length appears twice: 10109 on the account side and 10203 on the session side.
   */
  public static final int ERROR_SESSION_PLAIN_PASSWORD_LENGTH_ERROR = ERROR_SESSION_BASE + 3; //密码长度错误
  /**
   * 10204 and 10220 share the same comment meaning but are distinct values, so a check against one
   * never matches the other.
   */
  public static final int ERROR_SESSION_ACCOUNT_NOT_EXIST = ERROR_SESSION_BASE + 4; //用户不存在
  public static final int ERROR_SESSION_PASSWORD_NOT_MATCH = ERROR_SESSION_BASE + 5; //密码错误
  public static final int ERROR_SESSION_WECHAT_UNION_ID_MISS = ERROR_SESSION_BASE + 6; //wechat登录者的unionID 缺失
  public static final int ERROR_SESSION_NOT_EXIST_IN_COOKIE = ERROR_SESSION_BASE + 7; //session 在cookie中不存在
  /**
   * A failed verification-code send is 10110 in the account block and 10208 here.
   */
  public static final int ERROR_SESSION_VERIFICATION_CODE_SEND_ERROR = ERROR_SESSION_BASE + 8; //验证码发送失败
  public static final int ERROR_SESSION_ACCOUNT_LOCKED = ERROR_SESSION_BASE + 9; //用户被锁定
  public static final int ERROR_SESSION_ACCOUNT_NAME_MISS = ERROR_SESSION_BASE + 10; //账号名缺失
  public static final int ERROR_SESSION_ACCOUNT_NAME_FORMAT_ERROR = ERROR_SESSION_BASE + 11; //账号名格式错误
  public static final int ERROR_SESSION_ACCOUNT_PHONE_NUMBER_MISS = ERROR_SESSION_BASE + 12; //用户手机缺失
  public static final int ERROR_SESSION_ACCOUNT_PHONE_NUMBER_FORMAT_ERROR = ERROR_SESSION_BASE + 13; //用户手机号格式错误
  public static final int ERROR_SESSION_ACCOUNT_EMAIL_MISS = ERROR_SESSION_BASE + 14; //用户邮件缺失
  public static final int ERROR_SESSION_ACCOUNT_EMAIL_FORMAT_ERROR = ERROR_SESSION_BASE + 15; //用户邮件格式错误
  public static final int ERROR_SESSION_ACCOUNT_EMAIL_LEMGTH_TOO_LONG = ERROR_SESSION_BASE + 16; //用户邮件太长
  /**
   * 10217 mirrors the account block's 10117, both for an account with no bound phone number.
   */
  public static final int ERROR_SESSION_ACCOUNT_DOES_NOT_BIND_PHONE_NUMBER = ERROR_SESSION_BASE + 17; //用户未绑定电话号
  public static final int ERROR_SESSION_ACCOUNT_VERIFICATION_CODE_NOT_EXIST = ERROR_SESSION_BASE + 18; //验证码不存在
  public static final int ERROR_SESSION_ACCOUNT_VERIFICATION_CODE_MISMATCH = ERROR_SESSION_BASE + 19; //验证码不匹配
  public final static int ERROR_SESSION_ACCOUNT_DOES_NOT_EXIST = ERROR_SESSION_BASE + 20; //用户不存在
  /**
   * 10221 is the highest session code.
   */
  public static final int ERROR_SESSION_ACCOUNT_NOT_ACTIVATED = ERROR_SESSION_BASE + 21; //用户没有激活


  /**
   * User codes run from 10301 to 10316 and mix existence, format and length checks.
   */
  public final static int ERROR_USER_BASE = 10300;
  public final static int ERROR_USER_USER_MISS = ERROR_USER_BASE + 1; //用户缺失
  public final static int ERROR_USER_USER_FORMAT_ERROR = ERROR_USER_BASE + 2; //用户格式错误
  public final static int ERROR_USER_DOES_NOT_EXIST = ERROR_USER_BASE + 3; //用户不存在
  public final static int ERROR_USER_POST_MEDICAL_IMAGE_FORMAT_ERROR = ERROR_USER_BASE + 4; //上传到medical images 不是一个url
  public final static int ERROR_USER_MEDICAL_IMAGE_STORE20SS_ERROR = ERROR_USER_BASE + 5; //medical images 数量错误
  /**
   * 10306 rejects adding the same user twice.
   */
  public final static int ERROR_USER_DUPLICATED = ERROR_USER_BASE + 6; //重复添加用户
  public final static int ERROR_USER_USER_ID_MISS = ERROR_USER_BASE + 7; // userId 缺失
  /**
   * 10307 and 10308 report a missing id: a user id and an account id respectively.
   */
  public final static int ERROR_USER_ACCOUNT_ID_MISS = ERROR_USER_BASE + 8; // accountId 缺失
  public final static int ERROR_USER_USER_NAME_MISS = ERROR_USER_BASE + 9; // name 缺失
  public final static int ERROR_USER_AGE_MISS = ERROR_USER_BASE + 10; // age 缺失
  /**
   * Codes 10311 to 10316 each reject one text field that is too long: profession, medical history,
   * drug use, exercise habit, admission diagnosis and ECG.
   */
  public final static int ERROR_USER_PROFESSION_TOO_LONG = ERROR_USER_BASE + 11; // 职业记录过长
  public final static int ERROR_USER_MEDICAL_HISTORY_TOO_LONG = ERROR_USER_BASE + 12; // 病史记录过长
  public final static int ERROR_USER_DRUG_USE_STATUS_TOO_LONG = ERROR_USER_BASE + 13; // 用药记录过长
  public final static int ERROR_USER_EXERCISE_HABIT_TOO_LONG = ERROR_USER_BASE + 14; // 运动记录过长
  public final static int ERROR_USER_ADMISSION_DIAGNOSIS_TOO_LONG = ERROR_USER_BASE + 15; // 入院诊断记录过长
  public final static int ERROR_USER_ECG_STATUS_TOO_LONG = ERROR_USER_BASE + 16; // ECG记录过长


  /**
   * Record codes form the smallest block, 10401 to 10403.
   */
  public final static int ERROR_RECORD_BASE = 10400; //record 基础错误码
  public final static int ERROR_RECORD_RECORD_FORMAT_ERROR = ERROR_RECORD_BASE + 1; //record 格式出错
  public final static int ERROR_RECORD_FLAGS_DOES_NOT_EXIST = ERROR_RECORD_BASE + 2; //record flag不存在
  public final static int ERROR_RECORD_DOES_NOT_EXIST = ERROR_RECORD_BASE + 3; // record 不存在
}
