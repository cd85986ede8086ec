/*
 * Keeps a fixed table of Arabic help texts for settings keys and returns one by key. A static
 * initializer fills the map once when the class loads, and get only reads it after that. get tries
 * an exact match first. If there is none, four suffix rules map families of keys that share an
 * ending onto one shared text, and any other key gets null. The entries whose keys begin with an
 * underscore are the shared texts that those suffix rules point to.
 */
package dz.masjidi.app;

import java.util.HashMap;
import java.util.Map;

// Hints.java: Arabic tooltip text for settings keys and labels
final class Hints {
    /**
     * The private constructor means no instances can be made, so all access goes through the
     * static get.
     */
    private Hints() {}
    /**
     * Keyed by setting name and written only in the static block below. Because the map is private
     * and nothing else in the class writes to it, get is its only reader once loading finishes.
     */
    private static final Map<String, String> H = new HashMap<>();
    static {
        // Location and identity
        H.put("masjid_name", "الاسم الكبير اللي يبان فوق في الشاشة.");
        H.put("masjid_subtitle", "سطر صغير تحت الاسم: الحي، المدينة… تقدرو تخلّوه فارغ.");
        H.put("wilaya_id", "كي تبدلو الولاية، الإحداثيات تولّي تاع عاصمتها. من بعد اختارو البلدية باش تكون أدق.");
        H.put("commune", "البلديات مرتبة من الأقرب للأبعد. اختارو أقرب وحدة لمسجدكم والمواقيت تتحسب عليها.");
        H.put("latitude", "تتعمّر وحدها من البلدية ولا من «حدّد موقعي». ما تبدلوهاش بيدكم إلا إذا تعرفوها بالضبط.");
        H.put("longitude", "كيف كيف خط العرض: يتعمّر وحدو.");
        H.put("language", "لغة الكتابة على الشاشة الكبيرة (الأذكار والأحاديث يبقاو بالعربية).");

        // Prayer calculations
        H.put("calculation_method", "الجزائر = طريقة وزارة الشؤون الدينية (الفجر 18°، العشاء 17°). خلّيوها كيما راهي.");
        H.put("asr_method", "في الجزائر: الجمهور (المالكي). الحنفي يأخّر العصر.");
        H.put("timezone", "الجزائر دايماً 1. ما تبدلوهاش.");

        // Look
        H.put("logo", "يبان فوق حذا اسم المسجد. صورة PNG بلا خلفية تبان أحسن.");
        H.put("background", "تتحط تحت كلش وتتغمّق وحدها باش الكتابة تبان. الأحسن 1920×1080.");

        // Prayer times and timing
        H.put("_iqama", "شحال من دقيقة بين الأذان والإقامة. هذا هو العدّاد اللي يبان في شاشة الإقامة.");
        // Shared text for any key ending in _iqama_fixed. Such a key cannot also end in _iqama, so
        // the plain-minutes text above never captures it.
        H.put("_iqama_fixed", "إذا الإقامة عندكم في ساعة ثابتة (مثلاً 20:30 في الشتا). فارغ = بالدقائق اللي فوق.");
        // Shared text for keys ending in _adjust, such as a per-prayer offset key. Keys with their
        // own entry, like hijri_adjust, still get their own text because the exact lookup runs
        // first.
        H.put("_adjust", "تزيد ولا تنقص دقائق للوقت المحسوب، إذا كاين فرق مع رزنامة الوزارة.");
        H.put("official", "ملف CSV من رزنامة الوزارة: إذا كاين، المواقيت تتاخذ منو بدل الحساب.");
        // This is an exact key. It contains "iqama" but does not end with "_iqama", so it never
        // reaches the suffix rules anyway.
        H.put("iqama_round", "الإقامة تتدوّر للفوق: مع 5 دقايق، 12:43 تولّي 12:45. ما يمسّش الإقامة بوقت ثابت ولا الجمعة.");
        // Shared text for keys ending in _iqama_ramadan, for example a Ramadan iqama key for
        // maghrib.
        H.put("_iqama_ramadan", "دقائق الإقامة في رمضان برك (مثلاً المغرب 15 على خاطر الإفطار). فارغ = كيما العادة.");
        // This hint points to a feature toggle by its on-screen label, so the wording here must be
        // kept in step with that label by hand.
        H.put("iqama_beep_seconds", "«التين» يرن قبل الإقامة بهذا الوقت. لازم تشعلو «🔔 تين قبل الإقامة» في الميزات.");

        // Quran and khatma
        H.put("khatm_start_juz", "منين تبداو الختمة في أول ليلة تراويح. عادةً الجزء 1.");
        H.put("khatm_hizb_per_night", "شحال تقراو كل ليلة. حزبين = جزء = ختمة في 30 ليلة.");

        // Imam remote
        H.put("imam_pass", "نفس كلمة السر للزوج: لوحة الإمام في المنصة (من أي بلاصة)، وصفحة المسجد على نفس الشبكة. ما تعطوهاش لحتى واحد.");

        // Notifications and texts
        H.put("urgent", "يبان فوق الشاشة كاملة بالأحمر مع رنّة، ويروح وحدو كي يكمل الوقت.");
        H.put("collection", "اكتبو المبلغ اللي تجمع: يبان 3 أيام «جمعنا اليوم … دج — جزاكم الله خيراً».");
        // Jumuah
        H.put("jumuah_time", "إذا الأذان الثاني تاع الجمعة في وقت ثابت (مثلاً 13:00). فارغ = وقت الظهر.");
        H.put("jumuah_khutba_minutes", "مدة الخطبة: الشاشة تبقى سوداء وساكتة طول هذا الوقت.");

        // Adhan screens and display
        H.put("pre_adhan_minutes", "قبل الأذان بهذي الدقائق، الصلاة القادمة تولّي ذهبية ورنّة صغيرة (إذا مشعولة).");
        H.put("adhan_screen_minutes", "شحال تبقى شاشة الأذان (كلمات الأذان والصلاة على النبي والدعاء).");
        H.put("prayer_minutes", "مدة الصلاة: الشاشة تطفى ولا تكتب «الصلاة قائمة» برك.");
        H.put("after_prayer_minutes", "شحال تبقى أذكار بعد الصلاة (التسبيح بالعدّاد…). 0 = بلا أذكار.");
        H.put("imsak_minutes", "في رمضان: وقت الإمساك قبل الفجر بهذي الدقائق.");
        H.put("adhan_takbir", "كيفاش يبان التكبير الأول في شاشة الأذان: 4 مرات ولا 2.");
        H.put("dim_during_prayer", "وقت الصلاة الشاشة تولّي سوداء تقريباً باش ما تلهيش المصلين.");
        H.put("layout", "كيفاش يتقسم الشاشة: الساعة، المواقيت، والأذكار. جربو وشوفو واش يعجبكم.");
        H.put("theme", "شكل الشاشة كاملة: الألوان والزخرفة. «السماء الحيّة» تتبدّل مع أوقات الصلاة، و«نهاري فاتح» للجوامع اللي فيها ضو الشمس على التلفاز.");
        H.put("bg_pattern", "زخرفة خفيفة في الخلفية إذا ما حطيتوش صورة.");
        H.put("bg_deco", "«زخرفة التيمة»: كل تيمة بزخرفتها. ولا اختار زخرفة وحدة تبان في كل التيمات (ما تبانش فوق صورة الخلفية).");
        H.put("background_dim", "شحال نغمّقو صورة الخلفية. كبير = الكتابة تبان أكثر.");
        H.put("font_scale", "كبّرو الكتابة إذا الشاشة بعيدة على المصلين.");
        H.put("logo_size", "حجم الشعار فوق.");
        H.put("screen_margin", "بعض التلفزات تقص الحواف: زيدو الهامش حتى يبان كلش.");
        H.put("slide_seconds", "شحال تبقى كل بطاقة (ذكر، حديث…) قبل ما تتبدل.");
        H.put("ticker_speed", "سرعة الكتابة اللي تمشي تحت.");
        H.put("show_ticker", "الشريط اللي تمشي فيه الأذكار تحت الشاشة.");
        H.put("show_slides", "البطاقة الكبيرة تاع الأذكار والأحاديث.");
        H.put("clock_24h", "13:00 بدل 1:00.");
        H.put("show_seconds", "الثواني الصغار حذا الساعة.");
        H.put("duha_after", "من الشروق حتى ترتفع الشمس وقت نهي: الشاشة تبيّن عدّاد حتى يدخل وقت الضحى. العادة 15 دقيقة.");
        H.put("duha_show", "قداش يبقى سطر «دخل وقت صلاة الضحى» من بعد ما يدخل الوقت.");
        H.put("show_sunrise", "وقت الشروق مع المواقيت (للعلم، ماشي صلاة).");
        H.put("show_iqama_times", "وقت الإقامة يبان تحت كل صلاة.");

        // Sidebar and cards
        H.put("hadith_of_day", "حديث يتبدل كل نهار، يرجع كل شوية في البطاقة.");
        H.put("adhkar_by_time", "الصباح يبيّن أذكار الصباح، العشية أذكار المساء، والليل أذكار النوم.");
        H.put("friday_content", "يوم الجمعة: سنن الجمعة والصلاة على النبي ﷺ.");
        H.put("show_kahf", "يوم الجمعة: آيات من سورة الكهف وتذكير بقراءتها.");
        H.put("fasting_reminder", "يفكّر بصيام الاثنين والخميس، عرفة، عاشوراء والأيام البيض.");
        H.put("show_events", "المناسبات الثابتة في السنة (عاشوراء، رمضان، العشر، عرفة، العيدين) تبان في نهارها وقبلها.");
        H.put("events_national", "الأعياد الوطنية (1 نوفمبر، 5 جويلية…).");
        H.put("events_days_ahead", "قبل شحال من يوم نبدأو نقولو «بعد X أيام».");
        H.put("ticker_custom_only", "الشريط يبيّن غير الأذكار اللي زدتوها أنتوما (في الإعلانات).");
        // This key ends in _adjust but has an exact entry. Because get checks the map before the
        // suffix rules, it returns this specific text instead of the generic offset hint.
        H.put("hijri_adjust", "إذا التاريخ الهجري فيه نهار زايد ولا ناقص على الإعلان الرسمي.");

        // Ramadan
        H.put("ramadan_mode", "تلقائي = يعرف رمضان وحدو. «مفعّل» باش تجربوه.");
        H.put("show_tarawih", "في رمضان يبان وقت التراويح.");
        H.put("tarawih_minutes", "التراويح بعد إقامة العشاء بشحال من دقيقة.");
        H.put("confirmed_ramadan_start", "كي تتعلن الرؤية: حطو تاريخ أول رمضان، والهجري يتصحح وحدو.");
        H.put("confirmed_eid_fitr", "تاريخ عيد الفطر الرسمي (كيما فوق).");
        H.put("confirmed_eid_adha", "تاريخ عيد الأضحى الرسمي.");

        // Eids
        H.put("eid_prayer_time", "الساعة اللي تبدا فيها صلاة العيد في مسجدكم. فارغ = الشروق + 25 دقيقة.");
        H.put("eid_prayer_minutes", "مدة الصلاة والخطبة: الشاشة تسكت طول هذا الوقت، ومن بعد «تقبّل الله منا ومنكم».");
        H.put("project_qr_text", "اللي يتكتب في الـ QR: رقم الـ RIP، ولا رابط BaridiMob. الناس يمسحوه بالتيليفون ويلقاوه جاهز.");

        H.put("qiyam_time", "إذا المسجد يصلي القيام في ساعة (مثلاً 01:30). فارغ = نبيّنو بداية الثلث الأخير من الليل.");
        // Sync and audio
        H.put("sync_addr", "يتعمّر وحدو كي تضغطو «🔍 دوّر». ولا اكتبوه: العنوان اللي يبان في الشاشة الرئيسية.");
        H.put("sync_code_master", "الرمز اللي يبان في الشاشة الرئيسية (6 أرقام).");
        H.put("alert_sound", "رنّة خفيفة قبل الأذان ووقت الإقامة.");
        H.put("volume", "قوة الصوت تاع الرنّات والأذان والتلاوة.");
        H.put("adhan_audio", "يشغّل ملف الأذان اللي حطيتوه وقت كل أذان.");
        H.put("adhan", "تسجيل الأذان (MP3) اللي يتشغّل وقت الأذان.");
        H.put("adhan_fajr", "أذان الفجر وحدو (فيه «الصلاة خير من النوم»). فارغ = نفس الأذان.");
        H.put("quran", "تلاوة تتشغّل قبل الفجر ولا قبل الجمعة، وتطفى شوية بشوية قبل الأذان.");
        H.put("quran_before_fajr", "التلاوة تبدا قبل الفجر بهذي الدقائق. 0 = بلا.");
        H.put("quran_before_jumuah", "التلاوة تبدا قبل الجمعة بهذي الدقائق. 0 = بلا.");

        // Night
        H.put("night_dim", "اختيارية (مطفية من الأول): من بعد العشاء حتى قريب الفجر، الضو ينقص باش ما يحرقش الشاشة.");
        H.put("night_dim_level", "شحال يبقى من الضو في الليل.");

        // Sleep screen
        H.put("sleep_enabled", "في هاذ الوقت الشاشة تولّي سوداء غير ساعة صغيرة تتحرك (توفير الضو).");
        H.put("sleep_from", "وقت بداية النوم (مثلاً 23:30).");
        H.put("sleep_to", "وقت النهاية. الشاشة تشعل وحدها قبل الفجر بنص ساعة على الأقل.");

        // Security
        H.put("pin", "إذا حطيتو رقم، الإعدادات ما تتحلش بلاه. فارغ = بلا كلمة سر.");

        // Project banner
        H.put("project_show", "بطاقة المشروع تبان بين الأذكار.");
        H.put("project_title", "اسم المشروع اللي راكم تجمعو عليه.");
        H.put("project_goal", "المبلغ اللي لازم (بالدينار). يبان شريط بالنسبة.");
        H.put("project_raised", "شحال تجمع لدروك. بدلوه كل ما يزيد.");
        H.put("project_account", "رقم CCP ولا RIP باش الناس يتبرعو.");
    }

    /** Returns the hint for a key, exact or via suffix rules. */
    static String get(String key) {
        // A null key returns null right away instead of going through the map or calling endsWith
        // on null.
        if (key == null) return null;
        // The exact match comes first so that specific entries win over the generic suffix texts,
        // as hijri_adjust shows.
        String v = H.get(key);
        if (v != null) return v;
        // This only runs when there is no exact entry. For example, "isha_iqama_fixed" is not in
        // the map and ends with _iqama_fixed, so it gets the fixed-time text. None of the three
        // iqama suffixes can end with another of them, so their order does not change any result.
        if (key.endsWith("_iqama_fixed")) return H.get("_iqama_fixed");
        if (key.endsWith("_iqama_ramadan")) return H.get("_iqama_ramadan");
        // This catches any remaining key ending in _iqama. For example, "dhuhr_iqama" gets the
        // minutes-between-adhan-and-iqama text.
        if (key.endsWith("_iqama")) return H.get("_iqama");
        // This is the widest rule. Any key ending in _adjust that has no entry of its own gets the
        // offset text, so a new setting with that ending picks up this hint unless it is given its
        // own entry.
        if (key.endsWith("_adjust")) return H.get("_adjust");
        // Unknown keys get null, and callers must treat that as "no hint" and not as an empty
        // text.
        return null;
    }
}
