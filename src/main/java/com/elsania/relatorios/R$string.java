/*
 * Holds the integer id of each string resource the app uses, one public static final int per name,
 * so other code can refer to a text by a checked constant instead of a literal. There is no
 * behaviour and no mutable state: the class is final, its only constructor is private, and every
 * member is a compile-time constant. The values run without gaps from 0x7f0b0000 to 0x7f0b00f2, so
 * 243 names map to 243 distinct ids, assigned in the order the names sort. Because javac copies
 * constant ints into each class that reads them, any caller compiled against these values keeps
 * them until it is rebuilt.
 */
package com.elsania.relatorios;

/**
 * Final with a private constructor, so it serves only as a namespace for constants and nothing can
 * extend or instantiate it. By Android convention each field name matches a string resource of the
 * same name and its value is that resource's id; the text itself is not held here.
 */
public final class R$string {
    /**
     * Ids follow the names in character-code order, not by topic. Every name starting with an
     * upper-case letter comes first, so this one gets 0x7f0b0000 and the upper-case run ends with
     * WriteStoragePermission at 0x7f0b0018.
     */
    public static final int ArredondarTempo=0x7f0b0000;
    public static final int AteMes=0x7f0b0001;
    public static final int BackupAuto=0x7f0b0002;
    public static final int Estudante=0x7f0b0003;
    public static final int Estudantes=0x7f0b0004;
    public static final int EstudoDado=0x7f0b0005;
    public static final int EstudoJaregistrado=0x7f0b0006;
    public static final int Falta=0x7f0b0007;
    public static final int Goal=0x7f0b0008;
    public static final int LDC=0x7f0b0009;
    public static final int NovoEstudante=0x7f0b000a;
    public static final int PrefAppPlusSummary=0x7f0b000b;
    public static final int PrefAppPlusTitle=0x7f0b000c;
    public static final int PrefAppTranslationSummary=0x7f0b000d;
    public static final int PrefDBCategory=0x7f0b000e;
    public static final int ReadContactPermission=0x7f0b000f;
    public static final int Report=0x7f0b0010;
    public static final int Send=0x7f0b0011;
    public static final int Share=0x7f0b0012;
    public static final int ShowReportsPlus1=0x7f0b0013;
    public static final int TempoArredondado=0x7f0b0014;
    public static final int TempoJaArredondado=0x7f0b0015;
    public static final int TimeLDC=0x7f0b0016;
    public static final int WhatsApp=0x7f0b0017;
    public static final int WriteStoragePermission=0x7f0b0018;
    /**
     * app_name opens the lower-case run at 0x7f0b0019, directly after WriteStoragePermission,
     * because in character codes every upper-case letter sorts before every lower-case one.
     * Inserting a name anywhere shifts the id of every name that sorts after it by one.
     */
    public static final int app_name=0x7f0b0019;
    public static final int autoBackup_enabling1=0x7f0b001a;
    public static final int autoBackup_enabling3=0x7f0b001b;
    public static final int autoBackup_enabling4=0x7f0b001c;
    public static final int autoBackup_enabling5=0x7f0b001d;
    public static final int backupOnline_HowTo1=0x7f0b001e;
    public static final int backupOnline_HowTo3=0x7f0b001f;
    public static final int backupOnline_HowTo4=0x7f0b0020;
    public static final int backupOnline_HowTo5=0x7f0b0021;
    public static final int backupOnline_HowTo6=0x7f0b0022;
    public static final int com_BackupNotFound_2=0x7f0b0023;
    public static final int com_BackupRestored_2=0x7f0b0024;
    public static final int com_BackupRestoring1_2=0x7f0b0025;
    public static final int com_BackupRestoring2_2=0x7f0b0026;
    public static final int com_BackupSaved_2=0x7f0b0027;
    public static final int com_CantRead_2=0x7f0b0028;
    public static final int com_CantWrite_2=0x7f0b0029;
    public static final int com_Detail_2=0x7f0b002a;
    public static final int com_FileNotFound_2=0x7f0b002b;
    /**
     * Months are numbered by name, not by calendar: April is 0x7f0b002c while January is
     * 0x7f0b0030 and February 0x7f0b002f. Code that needs the text for month n must map each month
     * to its own constant; adding 1 to the January id gives 0x7f0b0031, which is com_MonthsJuly_2,
     * not February.
     */
    public static final int com_MonthsApril_2=0x7f0b002c;
    public static final int com_MonthsAugust_2=0x7f0b002d;
    public static final int com_MonthsDecember_2=0x7f0b002e;
    public static final int com_MonthsFebruary_2=0x7f0b002f;
    public static final int com_MonthsJanuary_2=0x7f0b0030;
    public static final int com_MonthsJuly_2=0x7f0b0031;
    public static final int com_MonthsJune_2=0x7f0b0032;
    public static final int com_MonthsMarch_2=0x7f0b0033;
    public static final int com_MonthsMay_2=0x7f0b0034;
    public static final int com_MonthsNovember_2=0x7f0b0035;
    public static final int com_MonthsOctober_2=0x7f0b0036;
    public static final int com_MonthsSeptember_2=0x7f0b0037;
    public static final int com_NoBackupFound_2=0x7f0b0038;
    public static final int com_PermissionDenied_2=0x7f0b0039;
    public static final int com_PrefAboutAppsSummary_2=0x7f0b003a;
    public static final int com_PrefAboutAppsTitle_2=0x7f0b003b;
    public static final int com_PrefAboutCategory_2=0x7f0b003c;
    public static final int com_PrefAboutDeveloperSummary_2=0x7f0b003d;
    public static final int com_PrefAboutDeveloperTitle_2=0x7f0b003e;
    public static final int com_PrefAboutRateSummary_2=0x7f0b003f;
    public static final int com_PrefAboutRateTitle_2=0x7f0b0040;
    public static final int com_PrefAboutRecommendSummary_2=0x7f0b0041;
    public static final int com_PrefAboutRecommendTitle_2=0x7f0b0042;
    public static final int com_PrefAboutVersionTitle_2=0x7f0b0043;
    public static final int com_PrefAppDonationSummary_2=0x7f0b0044;
    public static final int com_PrefAppDonationTitle_2=0x7f0b0045;
    public static final int com_PrefDBBackupAutoTitle_2=0x7f0b0046;
    public static final int com_PrefDBBackupSummaryEmpty_2=0x7f0b0047;
    public static final int com_PrefDBBackupSummaryNenhum_2=0x7f0b0048;
    public static final int com_PrefDBBackupSummaryUltima_2=0x7f0b0049;
    public static final int com_PrefDBBackupTitle_2=0x7f0b004a;
    public static final int com_PrefDBBackupWarning1=0x7f0b004b;
    public static final int com_PrefDBBackupWarning2=0x7f0b004c;
    public static final int com_PrefDBBackupWarning3=0x7f0b004d;
    public static final int com_PrefDBMakeSendSummary_2=0x7f0b004e;
    public static final int com_PrefDBRestoreFile=0x7f0b004f;
    public static final int com_PrefDBRestoreFile_summary=0x7f0b0050;
    public static final int com_PrefDBRestoreTitle_2=0x7f0b0051;
    public static final int com_PrivacyPolicy_2=0x7f0b0052;
    public static final int com_RateMeMessage1_2=0x7f0b0053;
    public static final int com_RateMeMessage2_2=0x7f0b0054;
    public static final int com_RunBackground_Prevent_Notification_2=0x7f0b0055;
    public static final int com_RunBackground_Title_2=0x7f0b0056;
    public static final int com_RunBackground_xApp_2=0x7f0b0057;
    public static final int com_ShowMeetingScheduleApp_2=0x7f0b0058;
    public static final int com_ShowNewApp_2=0x7f0b0059;
    public static final int com_ShowSecretaryScheduleApp_2=0x7f0b005a;
    public static final int com_ShowTerritoryApp_2=0x7f0b005b;
    public static final int com_ShowToolmapsApp_2=0x7f0b005c;
    public static final int com_ShowWaterConsumptionApp_2=0x7f0b005d;
    public static final int com_TranslateFrom_2=0x7f0b005e;
    public static final int com_TranslateTo_2=0x7f0b005f;
    public static final int com_TryIt_2=0x7f0b0060;
    public static final int com_Warning_2=0x7f0b0061;
    /**
     * Weekday ids interleave short and full forms because they share a prefix: com_WeekDaysFri_2
     * (0x7f0b0062) sorts before com_WeekDaysFriday_2 (0x7f0b0063), since '_' comes before 'd'.
     * Neither form runs from Sunday to Saturday, so a lookup by day number needs its own table
     * rather than arithmetic on these values.
     */
    public static final int com_WeekDaysFri_2=0x7f0b0062;
    public static final int com_WeekDaysFriday_2=0x7f0b0063;
    public static final int com_WeekDaysMon_2=0x7f0b0064;
    public static final int com_WeekDaysMonday_2=0x7f0b0065;
    public static final int com_WeekDaysSat_2=0x7f0b0066;
    public static final int com_WeekDaysSaturday_2=0x7f0b0067;
    public static final int com_WeekDaysSun_2=0x7f0b0068;
    public static final int com_WeekDaysSunday_2=0x7f0b0069;
    public static final int com_WeekDaysThu_2=0x7f0b006a;
    public static final int com_WeekDaysThursday_2=0x7f0b006b;
    public static final int com_WeekDaysTue_2=0x7f0b006c;
    public static final int com_WeekDaysTuesday_2=0x7f0b006d;
    public static final int com_WeekDaysWed_2=0x7f0b006e;
    public static final int com_WeekDaysWednesday_2=0x7f0b006f;
    /**
     * com_Week_2 follows all fourteen weekday names at 0x7f0b0070, since the upper-case 'D' in
     * com_WeekDays sorts before '_'.
     */
    public static final int com_Week_2=0x7f0b0070;
    /**
     * The com_ names whose next letter is lower-case start here at 0x7f0b0071, after every com_
     * name whose next letter is upper-case.
     */
    public static final int com_cancelRecord_2=0x7f0b0071;
    public static final int com_clear_2=0x7f0b0072;
    public static final int com_continue_2=0x7f0b0073;
    /**
     * com_date_plural and com_dateformat_system carry no _2 suffix while their neighbours do; the
     * suffix is part of the name, so any lookup that builds a name as text must match each name
     * exactly.
     */
    public static final int com_date_plural=0x7f0b0074;
    public static final int com_dateformat_system=0x7f0b0075;
    public static final int com_deleteRecord_2=0x7f0b0076;
    public static final int com_dont_show_again_2=0x7f0b0077;
    public static final int com_menu_close_2=0x7f0b0078;
    public static final int com_menu_sendbackup_2=0x7f0b0079;
    public static final int com_menu_settings_2=0x7f0b007a;
    public static final int com_month_2=0x7f0b007b;
    public static final int com_moreInformation_2=0x7f0b007c;
    public static final int com_name_2=0x7f0b007d;
    public static final int com_never_2=0x7f0b007e;
    public static final int com_new_2=0x7f0b007f;
    public static final int com_notNow_2=0x7f0b0080;
    public static final int com_notes_2=0x7f0b0081;
    public static final int com_options_2=0x7f0b0082;
    public static final int com_prefConfCategory_2=0x7f0b0083;
    public static final int com_prefDBLocalFolderTip_2=0x7f0b0084;
    public static final int com_prefDBLocalFolderTitle_2=0x7f0b0085;
    public static final int com_prefDBOnlineCategory_2=0x7f0b0086;
    public static final int com_prefDateFirstDayTitle=0x7f0b0087;
    public static final int com_prefDateFormatTitle=0x7f0b0088;
    public static final int com_prefLanguageCategory_2=0x7f0b0089;
    public static final int com_prefLanguageTitle_2=0x7f0b008a;
    public static final int com_prefLanguageTranslateTitle_2=0x7f0b008b;
    public static final int com_sep=0x7f0b008c;
    public static final int com_sepHour_2=0x7f0b008d;
    /**
     * Off sorts before On, so the Off name gets the lower id here (0x7f0b008e against 0x7f0b008f)
     * and in the later Off/On pairs too, prefConfNewItem and rpt_prefConfRemindReport.
     */
    public static final int com_summaryOff_2=0x7f0b008e;
    public static final int com_summaryOn_2=0x7f0b008f;
    public static final int com_time_2=0x7f0b0090;
    public static final int com_time_hour_2_plural=0x7f0b0091;
    public static final int com_time_minutes_2=0x7f0b0092;
    public static final int com_tip_2=0x7f0b0093;
    public static final int com_year_2=0x7f0b0094;
    public static final int com_yearly_2=0x7f0b0095;
    /**
     * delete (0x7f0b0096) and menu_delete (0x7f0b0098) are distinct ids, so choosing one over the
     * other changes which resource is read.
     */
    public static final int delete=0x7f0b0096;
    public static final int enabled=0x7f0b0097;
    public static final int menu_delete=0x7f0b0098;
    public static final int menu_edit=0x7f0b0099;
    public static final int menu_insert_s=0x7f0b009a;
    public static final int menu_round=0x7f0b009b;
    public static final int prefConfEstudosSummary=0x7f0b009c;
    public static final int prefConfMilesOn=0x7f0b009d;
    public static final int prefConfMilesTitle=0x7f0b009e;
    public static final int prefConfNewItemOff=0x7f0b009f;
    public static final int prefConfNewItemOn=0x7f0b00a0;
    public static final int prefConfNewItemTitle=0x7f0b00a1;
    public static final int prefConfRelatoriosTitle=0x7f0b00a2;
    public static final int prefConfReportCategory=0x7f0b00a3;
    public static final int prefReportsSendTextSummary=0x7f0b00a4;
    /**
     * The ref_ group repeats report fields in List, ListLong, Abrev and SMS forms, each with its
     * own id. One form cannot be reached from another by a fixed offset: ref_DistanceAbrev is
     * 0x7f0b00a8 and ref_DistanceSMS 0x7f0b00a9, but ref_PlacementsAbrev is 0x7f0b00ac and
     * ref_PlacementsSMS 0x7f0b00ad only because no other name falls between.
     */
    public static final int ref_BibleStudiesList=0x7f0b00a5;
    public static final int ref_BibleStudiesListLong=0x7f0b00a6;
    public static final int ref_BibleStudiesSMS=0x7f0b00a7;
    public static final int ref_DistanceAbrev=0x7f0b00a8;
    public static final int ref_DistanceSMS=0x7f0b00a9;
    public static final int ref_HoursSMS=0x7f0b00aa;
    public static final int ref_MonthSMS=0x7f0b00ab;
    public static final int ref_PlacementsAbrev=0x7f0b00ac;
    public static final int ref_PlacementsSMS=0x7f0b00ad;
    public static final int ref_ReturnVisitsAbrev=0x7f0b00ae;
    public static final int ref_ReturnVisitsList=0x7f0b00af;
    public static final int ref_ReturnVisitsListLong=0x7f0b00b0;
    public static final int ref_ReturnVisitsSMS=0x7f0b00b1;
    public static final int ref_VideosAbrev=0x7f0b00b2;
    public static final int ref_VideosSMS=0x7f0b00b3;
    public static final int ref_sepHourEnd_2=0x7f0b00b4;
    /**
     * Each report field has Long and Short forms and most also an Abrev form; reportBibleStudies
     * has only Long and Short, so code that walks the fields by form must allow for that gap.
     * reportSubject sorts into the middle of the group at 0x7f0b00c0.
     */
    public static final int reportBibleStudiesLong=0x7f0b00b5;
    public static final int reportBibleStudiesShort=0x7f0b00b6;
    public static final int reportDistanceAbrev=0x7f0b00b7;
    public static final int reportDistanceLong=0x7f0b00b8;
    public static final int reportDistanceShort=0x7f0b00b9;
    public static final int reportPlacementsAbrev=0x7f0b00ba;
    public static final int reportPlacementsLong=0x7f0b00bb;
    public static final int reportPlacementsShort=0x7f0b00bc;
    public static final int reportReturnVisitsAbrev=0x7f0b00bd;
    public static final int reportReturnVisitsLong=0x7f0b00be;
    public static final int reportReturnVisitsShort=0x7f0b00bf;
    public static final int reportSubject=0x7f0b00c0;
    public static final int reportVideosAbrev=0x7f0b00c1;
    public static final int reportVideosLong=0x7f0b00c2;
    public static final int reportVideosShort=0x7f0b00c3;
    /**
     * rpt_PioneerAux, rpt_PioneerReg, rpt_PioneerSpe and rpt_Publisher are consecutive, 0x7f0b00c4
     * to 0x7f0b00c7, only because of how the names sort; a new name sorting between them would
     * break any range check on these values.
     */
    public static final int rpt_PioneerAux=0x7f0b00c4;
    public static final int rpt_PioneerReg=0x7f0b00c5;
    public static final int rpt_PioneerSpe=0x7f0b00c6;
    public static final int rpt_Publisher=0x7f0b00c7;
    /**
     * The rounding choices rpt_RoundDown, rpt_RoundNot and rpt_RoundUp take 0x7f0b00c8 to
     * 0x7f0b00ca, with rpt_Rounding last at 0x7f0b00cb because 'U' sorts before 'i'.
     */
    public static final int rpt_RoundDown=0x7f0b00c8;
    public static final int rpt_RoundNot=0x7f0b00c9;
    public static final int rpt_RoundUp=0x7f0b00ca;
    public static final int rpt_Rounding=0x7f0b00cb;
    public static final int rpt_RunBackground_Prevent_Timer=0x7f0b00cc;
    public static final int rpt_SMS=0x7f0b00cd;
    public static final int rpt_SendReport=0x7f0b00ce;
    public static final int rpt_SimpleText=0x7f0b00cf;
    public static final int rpt_TheocraticProjects_pref=0x7f0b00d0;
    public static final int rpt_TheocraticProjects_prefOn=0x7f0b00d1;
    public static final int rpt_Timer=0x7f0b00d2;
    public static final int rpt_Total=0x7f0b00d3;
    public static final int rpt_and=0x7f0b00d4;
    public static final int rpt_average=0x7f0b00d5;
    public static final int rpt_delayed_1day=0x7f0b00d6;
    public static final int rpt_email=0x7f0b00d7;
    public static final int rpt_email_share=0x7f0b00d8;
    public static final int rpt_everyDay=0x7f0b00d9;
    public static final int rpt_perMonth=0x7f0b00da;
    public static final int rpt_perYear=0x7f0b00db;
    public static final int rpt_prefConfRemindReportOff=0x7f0b00dc;
    public static final int rpt_prefConfRemindReportOn=0x7f0b00dd;
    public static final int rpt_prefConfRemindReportTitle=0x7f0b00de;
    public static final int rpt_prefConfReports=0x7f0b00df;
    public static final int rpt_prefFields_NotUsed=0x7f0b00e0;
    public static final int rpt_prefReportsMessage=0x7f0b00e1;
    /**
     * The begin and end message entries each come as a Default and a Title id; Default sorts
     * before Title, so 0x7f0b00e2 and 0x7f0b00e4 are the defaults and 0x7f0b00e3 and 0x7f0b00e5
     * the titles.
     */
    public static final int rpt_prefReportsMessageBeginDefault=0x7f0b00e2;
    public static final int rpt_prefReportsMessageBeginTitle=0x7f0b00e3;
    public static final int rpt_prefReportsMessageEndDefault=0x7f0b00e4;
    public static final int rpt_prefReportsMessageEndTitle=0x7f0b00e5;
    public static final int rpt_prefReportsSend=0x7f0b00e6;
    public static final int rpt_prefReportsSendTextSummary2=0x7f0b00e7;
    public static final int rpt_schedule=0x7f0b00e8;
    public static final int rpt_secretary_app=0x7f0b00e9;
    public static final int rpt_secretary_share=0x7f0b00ea;
    public static final int rpt_tapToSend=0x7f0b00eb;
    public static final int rpt_timeAhead=0x7f0b00ec;
    public static final int rpt_timeDelayed=0x7f0b00ed;
    public static final int rpt_timePaused=0x7f0b00ee;
    public static final int rpt_timeStarted=0x7f0b00ef;
    public static final int rpt_toPause=0x7f0b00f0;
    public static final int rpt_toStart=0x7f0b00f1;
    /**
     * validardata1 sorts last and holds the highest id, 0x7f0b00f2, so the 243 constants use entry
     * numbers 0 to 242 with none skipped.
     */
    public static final int validardata1=0x7f0b00f2;
    /**
     * Private so the holder cannot be instantiated; only its static constants are meant to be
     * read.
     */
    private R$string() {}
}
