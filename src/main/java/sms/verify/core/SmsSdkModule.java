/*
 * Module for the "SMSSDK" name. Its private constructor passes "SMSSDK" and an anonymous object to
 * the static a. That object reports the name and SdkConfig.versionCode (30400). create builds a
 * new instance, and getInstance calls the static a with "SMSSDK" and true.
 */
package sms.verify.core;

public class SmsSdkModule extends com.mob.tools.d.c_2 {

    private SmsSdkModule() {
        com.mob.tools.d.c_2.a("SMSSDK", new com.mob.f.x.b_2() {
            @Override
            protected String a() {
                return "SMSSDK";
            }

            @Override
            protected int b() {
                return SdkConfig.versionCode;
            }
        });
    }

    public static com.mob.tools.d.c_2 getInstance() {
        return com.mob.tools.d.c_2.a("SMSSDK", true);
    }


    public static com.mob.tools.d.c_2 create() {
        return new SmsSdkModule();
    }

    @Override
    protected String a() {
        return "SMSSDK";
    }
}
