/*
 * Holds the app's fixed bilingual content as static string tables: places, display themes,
 * calculation parameter rows, interface labels, supplications, hadiths, adhan phrases and calendar
 * dates. Every table is an array of string rows read by column position, so each row's layout is
 * the only contract between this class and the code that reads it. Numbers are stored as text and
 * must be parsed by the reader. Arabic and English sit side by side in most rows, but column order
 * differs from table to table. The one method, theme, looks up a THEMES row by its id and falls
 * back to the first row.
 */
package dz.masjidi.app;

/**
 * Declared final and given only a private constructor, so nothing can subclass or instantiate it.
 * Its static fields and method are used directly through the class name. The final modifier on
 * each array fixes only the reference: the array elements can still be reassigned, and any such
 * write would be seen by every reader.
 */
final class Content {
    /**
     * Private and empty so that no instance can ever exist, because every member is static.
     */
    private Content() {}
    /**
     * The literal carries the L suffix because its value exceeds the int range, and Java would
     * reject it as an int literal.
     */
    static final long BUILD_MS = 1797378326646L;

    /**
     * Each row has five fields: a numeric id as text, the Arabic name, the Latin name, and two
     * signed decimals as text. The ids run from "1" to "69" in row order, so a row can be found
     * either by scanning for the id or at index id minus 1. Both forms hold only while the order
     * is kept. Across the rows, the first decimal lies between 19.5706 and 36.9 and the second
     * between -8.1474 and 9.4842. A reader must parse them, for example "-0.2939" on the Adrar
     * row.
     */
    static final String[][] WILAYAS = {
{"1","أدرار","Adrar","27.8743","-0.2939"},
{"2","الشلف","Chlef","36.1647","1.3317"},
{"3","الأغواط","Laghouat","33.8","2.865"},
{"4","أم البواقي","Oum El Bouaghi","35.8753","7.1135"},
{"5","باتنة","Batna","35.555","6.1741"},
{"6","بجاية","Bejaia","36.7509","5.0567"},
{"7","بسكرة","Biskra","34.85","5.7333"},
{"8","بشار","Bechar","31.6167","-2.2167"},
{"9","البليدة","Blida","36.47","2.83"},
{"10","البويرة","Bouira","36.3739","3.9"},
{"11","تمنراست","Tamanrasset","22.785","5.5228"},
{"12","تبسة","Tebessa","35.4042","8.1239"},
{"13","تلمسان","Tlemcen","34.8783","-1.315"},
{"14","تيارت","Tiaret","35.3711","1.317"},
{"15","تيزي وزو","Tizi Ouzou","36.7167","4.05"},
{"16","الجزائر","Algiers","36.7538","3.0588"},
{"17","الجلفة","Djelfa","34.6667","3.25"},
{"18","جيجل","Jijel","36.8206","5.7667"},
{"19","سطيف","Setif","36.19","5.41"},
{"20","سعيدة","Saida","34.8303","0.1517"},
{"21","سكيكدة","Skikda","36.8761","6.9094"},
{"22","سيدي بلعباس","Sidi Bel Abbes","35.185","-0.6308"},
{"23","عنابة","Annaba","36.9","7.7667"},
{"24","قالمة","Guelma","36.4639","7.4267"},
{"25","قسنطينة","Constantine","36.365","6.6147"},
{"26","المدية","Medea","36.2639","2.75"},
{"27","مستغانم","Mostaganem","35.9311","0.0892"},
{"28","المسيلة","M'Sila","35.705","4.542"},
{"29","معسكر","Mascara","35.3967","0.14"},
{"30","ورقلة","Ouargla","31.95","5.3167"},
{"31","وهران","Oran","35.6911","-0.6417"},
{"32","البيض","El Bayadh","33.68","1.02"},
{"33","إليزي","Illizi","26.5","8.4667"},
{"34","برج بوعريريج","Bordj Bou Arreridj","36.0739","4.7608"},
{"35","بومرداس","Boumerdes","36.7583","3.47"},
{"36","الطارف","El Tarf","36.7672","8.3139"},
{"37","تندوف","Tindouf","27.6711","-8.1474"},
{"38","تيسمسيلت","Tissemsilt","35.6072","1.8106"},
{"39","الوادي","El Oued","33.3683","6.8674"},
{"40","خنشلة","Khenchela","35.4361","7.1436"},
{"41","سوق أهراس","Souk Ahras","36.2864","7.9511"},
{"42","تيبازة","Tipaza","36.5894","2.4478"},
{"43","ميلة","Mila","36.4503","6.2644"},
{"44","عين الدفلى","Ain Defla","36.2639","1.97"},
{"45","النعامة","Naama","33.2667","-0.3167"},
{"46","عين تموشنت","Ain Temouchent","35.2975","-1.14"},
{"47","غرداية","Ghardaia","32.49","3.6736"},
{"48","غليزان","Relizane","35.7372","0.5556"},
{"49","تيميمون","Timimoun","29.2639","0.2411"},
{"50","برج باجي مختار","Bordj Badji Mokhtar","21.3286","0.9544"},
{"51","أولاد جلال","Ouled Djellal","34.4261","5.0656"},
{"52","بني عباس","Beni Abbes","30.1333","-2.1667"},
{"53","عين صالح","In Salah","27.1958","2.4661"},
{"54","عين قزام","In Guezzam","19.5706","5.7714"},
{"55","تقرت","Touggourt","33.1","6.0667"},
{"56","جانت","Djanet","24.5542","9.4842"},
{"57","المغير","El M'Ghair","33.9533","5.9247"},
{"58","المنيعة","El Meniaa","30.5833","2.8833"},
{"59","أفلو","Aflou","34.1128","2.1"},
{"60","بريكة","Barika","35.3833","5.3667"},
{"61","القنطرة","El Kantara","35.2167","5.7167"},
{"62","بئر العاتر","Bir El Ater","34.7444","8.0603"},
{"63","العريشة","El Aricha","34.2167","-1.2667"},
{"64","قصر الشلالة","Ksar Chellala","35.2167","2.3167"},
{"65","عين وسارة","Ain Oussara","35.45","2.9"},
{"66","مسعد","Messaad","34.15","3.5"},
{"67","قصر البخاري","Ksar El Boukhari","35.8833","2.75"},
{"68","بوسعادة","Bou Saada","35.2167","4.1833"},
{"69","الأبيض سيدي الشيخ","El Abiodh Sidi Cheikh","32.9","0.55"}
};

    /**
     * Each row has ten fields: the id matched by theme(), an Arabic label, an English label, and
     * five #rrggbb colours. These are followed by a keyword that is empty, "none" or a name, and a
     * last field that is "" or "1". The first 27 rows, gold through ruby, end with ""; the festive
     * rows and sky_0 to sky_5 end with "1". The sky row repeats the colours of sky_2, and daynight
     * repeats those of gold, so editing one of these pairs leaves its partner unchanged. Row zero
     * must stay first, because theme() falls back to it.
     */
    static final String[][] THEMES = {
{"gold","ذهبي ملكي — أسود وذهبي فخم","Royal gold","#d4af37","#f4d77e","#1c1608","#060504","#ffffff","",""},
{"sky","🌅 السماء الحيّة — لون السماء يتبدّل مع كل صلاة","Living sky","#ffd56b","#fff0b8","#1d5f99","#0a2340","#ffffff","sky",""},
{"daynight","☀🌙 نهار وليل — فاتح في النهار، غامق في الليل","Day light / night dark","#d4af37","#f4d77e","#1c1608","#060504","#ffffff","",""},
{"light","☀ نهاري فاتح — أبيض دافي، يتقرا في الضو القوي","Daylight","#8a6510","#6b4e0a","#fffcf5","#f3ecdc","#1c160c","",""},
{"andalus","🏛 أندلسي تلمساني — أخضر غامق وزليج","Andalusian (Tlemcen)","#e8d9a8","#f6ecc9","#0f3326","#04130d","#ffffff","zellige",""},
{"djazair","🕌 جامع الجزائر — رخام أبيض وذهب","Djamaa El Djazair","#a8841f","#7d5f0f","#fdfcf9","#efebe2","#1d1a14","marble",""},
{"mzab","🏜 مزابي غرداية — لون الطين وديار المزاب","Mzab (Ghardaia)","#a8492a","#7f3519","#f7eedd","#ead9bc","#2b1d10","mzab",""},
{"mashrabiya","🪵 مشربية — خشب بني ونقوش","Mashrabiya","#d9a35b","#f2cd8e","#3a2414","#140a04","#ffffff","mashrabiya",""},
{"contrast","🔆 تباين عالي — أسود وأصفر، لكبار السن","High contrast","#ffd400","#ffe866","#000000","#000000","#ffffff","none",""},
{"kaaba","🕋 الكسوة — أسود ونقوش ذهبية","Kiswa","#c9a646","#ecd38a","#171615","#030303","#ffffff","kiswa",""},
{"medina","🟢 القبّة الخضراء — أخضر وذهبي","Green Dome","#e9c46a","#f5dfa0","#11503a","#04170f","#ffffff","dome",""},
{"aqsa","🔷 قبّة الصخرة — أزرق وفسيفساء","Dome of the Rock","#f2c14e","#ffe08a","#173f75","#061226","#ffffff","mosaic",""},
{"sahara","🐪 الصحراء — غروب بنفسجي، كثبان ونجوم","Sahara dusk","#ffb35c","#ffd9a3","#40264f","#140b1b","#ffffff","dunes",""},
{"kufi","◼ كوفي عصري — رمادي وفيروزي بنقش كوفي","Modern Kufi","#2ec4b6","#9ff0e8","#1d2126","#0b0d0f","#ffffff","kufic",""},
{"pearl","🤍 لؤلؤي — أبيض وأخضر بحري","Pearl","#0f766e","#115e59","#fdfefe","#eef4f4","#14201f","arabesque",""},
{"casbah","🏘 القصبة — أبيض وأزرق، ديار وأقواس","Casbah of Algiers","#1f5fa8","#164a85","#fdfdfb","#eaf0f6","#14202e","casbah",""},
{"aures","🏔 الأوراس — بني ترابي وزربية شاوية","Aures (Chaoui rug)","#d0603f","#e9b872","#3a2316","#140a05","#ffffff","aures",""},
{"goldnight","✨ الليل المذهّب — أزرق داكن وخطوط ذهبية","Golden night","#d4af37","#f1d78a","#101b36","#03060f","#ffffff","goldnight",""},
{"emerald","💚 زمردي — أخضر غامق هادي","Emerald","#2ecc71","#7bffb0","#0a2a1c","#020a06","#ffffff","",""},
{"night","🌌 أزرق ليلي — أزرق غامق مريح","Midnight blue","#4a9eff","#8fc4ff","#0a1226","#04060f","#ffffff","",""},
{"royal","💜 بنفسجي ملكي — بنفسجي غامق","Royal purple","#a855f7","#d8b4fe","#1a0d2e","#08040f","#ffffff","",""},
{"teal","🌀 فيروزي — أخضر مزرّق","Teal","#1abc9c","#7bffe8","#0a2626","#021010","#ffffff","",""},
{"sunset","🌇 غروب — برتقالي دافي","Sunset","#ff7a1a","#ffb37a","#2e1508","#120603","#ffffff","",""},
{"silver","🌫 فضي — رمادي أنيق","Silver","#c0c8d8","#eef2f8","#1c1c20","#0a0a0c","#ffffff","",""},
{"sand","🏖 رملي — بيج صحراوي","Desert sand","#d4a574","#f0d0a8","#241c10","#0f0b06","#ffffff","",""},
{"ocean","🌊 محيطي — أزرق البحر","Ocean","#3498db","#85d0ff","#062230","#020d12","#ffffff","",""},
{"ruby","❤ ياقوتي — أحمر غامق","Ruby","#e74c3c","#ff8a80","#2a0d0d","#0f0303","#ffffff","",""},
{"ramadan","رمضان","Ramadan","#e0b84f","#ffe39a","#24123d","#08030f","#ffffff","lanterns","1"},
{"eid","العيد","Eid","#ffd166","#fff1b8","#0e3350","#03101a","#ffffff","festive","1"},
{"dhulhijja","العشر الأوائل","First ten of Dhul Hijja","#d4af37","#f4d77e","#123321","#030c06","#ffffff","geometric","1"},
{"qadr","ليلة القدر","Laylat al-Qadr","#c9b6ff","#fff1c2","#1b1440","#05030f","#ffffff","qadr","1"},
{"hijri","رأس السنة الهجرية","Islamic New Year","#e8d9a8","#ffe9a8","#0b2b33","#020c10","#ffffff","hijri","1"},
{"sky_0","الليل","Night","#9fb8ff","#d6e2ff","#0d1a3a","#02040c","#ffffff","sky","1"},
{"sky_1","الفجر","Dawn","#ffb38a","#ffd9c2","#3d2b57","#0f0d24","#ffffff","sky","1"},
{"sky_2","الصباح","Morning","#ffd56b","#fff0b8","#1d5f99","#0a2340","#ffffff","sky","1"},
{"sky_3","الظهر","Noon","#ffe27a","#fff5c4","#1b6fb0","#0b2c52","#ffffff","sky","1"},
{"sky_4","العصر","Afternoon","#ffcf6b","#ffe9b0","#8a5a1c","#2a1606","#ffffff","sky","1"},
{"sky_5","المغرب","Sunset","#ffc27a","#ffe2bf","#a8432a","#2a0d1c","#ffffff","sky","1"},
    };

    /**
     * Each row pairs a name with two decimal strings and a whole-number string. UMM_AL_QURA is the
     * only row whose third field is 0.0 and whose fourth is not 0 (it is 90). MUSLIM_WORLD_LEAGUE,
     * TURKEY and ALGERIA share the values 18.0 and 17.0. All values are text and must be parsed
     * before use.
     */
    static final String[][] METHODS = {
{"MUSLIM_WORLD_LEAGUE","18.0","17.0","0"},{"EGYPTIAN","19.5","17.5","0"},{"KARACHI","18.0","18.0","0"},{"UMM_AL_QURA","18.5","0.0","90"},{"DUBAI","18.2","18.2","0"},{"NORTH_AMERICA","15.0","15.0","0"},{"KUWAIT","18.0","17.5","0"},{"QATAR","18.0","18.0","0"},{"SINGAPORE","20.0","18.0","0"},{"TEHRAN","17.7","14.0","0"},{"TURKEY","18.0","17.0","0"},{"ALGERIA","18.0","17.0","0"},
    };

    /**
     * Each row is a key followed by Arabic and then English text, so a language choice selects
     * column 1 or 2. Two entries carry placeholders that the caller must replace. With n set to 3
     * and x set to a holiday name, "{n} days to {x}" becomes "3 days to" followed by that name.
     * Several keys, including after_prayer, morning, evening, sleep and general, equal the
     * category values used in DUAS. The adhan_dua texts are identical to WASILA's first two
     * entries, so a wording change must be made in both places.
     */
    static final String[][] LABELS = {
{"fajr","الفجر","Fajr"},
{"sunrise","الشروق","Sunrise"},
{"dhuhr","الظهر","Dhuhr"},
{"jumuah","الجمعة","Jumu'ah"},
{"asr","العصر","Asr"},
{"maghrib","المغرب","Maghrib"},
{"isha","العشاء","Isha"},
{"adhan","الأذان","Adhan"},
{"iqama","الإقامة","Iqama"},
{"next","الصلاة القادمة","Next prayer"},
{"in","بعد","in"},
{"iqama_in","الإقامة بعد","Iqama in"},
{"adhan_in","الأذان بعد","Adhan in"},
{"adhan_now","حان الآن موعد أذان","It is time for the Adhan of"},
{"adhan_dua","اللهم ربّ هذه الدعوة التامة، والصلاة القائمة، آتِ محمداً الوسيلة والفضيلة، وابعثه مقاماً محموداً الذي وعدته","O Allah, Lord of this perfect call and established prayer, grant Muhammad al-Wasilah and virtue, and raise him to the praised station You promised him"},
{"prayer_now","الصلاة قائمة","Prayer in progress"},
{"silence","أغلقوا الهواتف — رحمكم الله","Please switch off your phones"},
{"straighten","استووا واعتدلوا، وسدّوا الفُرَج","Straighten the rows and close the gaps"},
{"after_prayer","أذكار بعد الصلاة","Adhkar after prayer"},
{"khutba","خطبة الجمعة — الإنصات واجب","Jumu'ah khutbah — please listen quietly"},
{"khutba_hadith","«إذا قلتَ لصاحبك يوم الجمعة: أنصِت، والإمام يخطب، فقد لغوت» — متفق عليه","\"If you tell your companion to be quiet while the imam is delivering the khutbah, you have spoken idly\" — Bukhari & Muslim"},
{"imsak","الإمساك","Imsak"},
{"iftar","الإفطار","Iftar"},
{"imsak_in","الإمساك بعد","Imsak in"},
{"iftar_in","الإفطار بعد","Iftar in"},
{"ramadan_day","رمضان كريم — اليوم","Ramadan Kareem — day"},
{"tarawih","التراويح","Tarawih"},
{"tomorrow","غداً","Tomorrow"},
{"days_left","بعد {n} أيام","in {n} days"},
{"day_left","بعد يوم","in 1 day"},
{"today","اليوم","Today"},
{"h","سا","h"},
{"m","د","min"},
{"am","ص","AM"},
{"pm","م","PM"},
{"jumuah_mubaraka","جمعة مباركة","Jumu'ah Mubarak"},
{"sound_enable","اضغط هنا لتفعيل صوت الأذان","Tap here to enable the adhan sound"},
{"offline","ما كاينش اتصال بالسيرفر — المواقيت المحفوظة شغّالة","Server unreachable — using saved times"},
{"fasting_tomorrow_mon","غداً الاثنين — يُستحب صيامه","Tomorrow is Monday — a recommended fast"},
{"fasting_tomorrow_thu","غداً الخميس — يُستحب صيامه","Tomorrow is Thursday — a recommended fast"},
{"fasting_today","اليوم يوم صيام تطوّع","Today is a recommended fasting day"},
{"announce","إعلان","Announcement"},
{"morning","أذكار الصباح","Morning adhkar"},
{"evening","أذكار المساء","Evening adhkar"},
{"sleep","أذكار النوم","Before sleep"},
{"friday","سنن الجمعة","Sunnahs of Jumu'ah"},
{"friday_dhikr","ذكر الجمعة","Jumu'ah dhikr"},
{"fasting","صيام التطوّع","Voluntary fasting"},
{"kahf","سورة الكهف","Surat al-Kahf"},
{"ayah","آية","Ayah"},
{"hadith","حديث","Hadith"},
{"dhikr","ذكر","Dhikr"},
{"general","أذكار","Adhkar"},
{"janaza","صلاة الجنازة","Funeral prayer"},
{"janaza_after","بعد صلاة","after"},
{"inna_lillah","إنّا لله وإنّا إليه راجعون","To Allah we belong and to Him we return"},
{"lesson_today","اليوم","Today"},
{"after_prayer_short","بعد","after"},
{"days_to","باقي {n} يوم على {x}","{n} days to {x}"},
{"hadith_day","حديث اليوم","Hadith of the day"},
{"project","مشروع المسجد","Mosque project"},
{"raised","تم جمع","Raised"},
{"goal","من","of"},
{"donate_to","للمساهمة","To contribute"},
{"qr_default","مواقيت الشهر في هاتفك","Monthly times on your phone"},
{"da","دج","DZD"},
{"adhan_of","أذان","Adhan of"},
{"listener","يقول السامع","The listener says"},
{"salawat_title","الصلاة على النبي ﷺ","Blessings upon the Prophet ﷺ"},
{"wasila_title","دعاء ما بعد الأذان","Supplication after the adhan"},
{"between_title","بين الأذان والإقامة","Between the adhan and the iqama"},
{"sunnah_title","سنّة الصلاة","The sunnah prayer"},
{"dua_title","دعاء","Supplication"},
    };

    /**
     * Each row has five fields: a category that matches a LABELS key, an Arabic title, the
     * supplication text, a repetition note, and a source. The repetition note is empty on many
     * rows, and the source is empty on the general row with the blessing upon the Prophet, so
     * readers must handle empty fields. Rows are grouped by category in the order after_prayer,
     * morning, evening, sleep, general. This table has no English column.
     */
    static final String[][] DUAS = {
{"after_prayer","الاستغفار","أستغفر الله، أستغفر الله، أستغفر الله","ثلاثاً","رواه مسلم"},{"after_prayer","بعد الاستغفار","اللهم أنت السلام ومنك السلام، تباركت يا ذا الجلال والإكرام","","رواه مسلم"},{"after_prayer","التسبيح","سبحان الله","33 مرة","رواه مسلم"},{"after_prayer","التحميد","الحمد لله","33 مرة","رواه مسلم"},{"after_prayer","التكبير","الله أكبر","33 مرة","رواه مسلم"},{"after_prayer","تمام المئة","لا إله إلا الله وحده لا شريك له، له الملك وله الحمد وهو على كل شيء قدير","","رواه مسلم"},{"after_prayer","آية الكرسي","اللَّهُ لَا إِلَٰهَ إِلَّا هُوَ الْحَيُّ الْقَيُّومُ...","","رواه النسائي"},{"after_prayer","المعوذات","قل هو الله أحد / قل أعوذ برب الفلق / قل أعوذ برب الناس","مرة واحدة","رواه أبو داود"},{"morning","سيد الاستغفار","اللهم أنت ربي لا إله إلا أنت، خلقتني وأنا عبدك، وأنا على عهدك ووعدك ما استطعت، أعوذ بك من شر ما صنعت، أبوء لك بنعمتك عليّ، وأبوء بذنبي، فاغفر لي فإنه لا يغفر الذنوب إلا أنت","","رواه البخاري"},{"morning","أصبحنا وأصبح الملك","أصبحنا وأصبح الملك لله، والحمد لله، لا إله إلا الله وحده لا شريك له","","رواه مسلم"},{"morning","حسبي الله","حسبي الله لا إله إلا هو عليه توكلت وهو رب العرش العظيم","سبع مرات","رواه أبو داود"},{"morning","بسم الله الذي لا يضر","بسم الله الذي لا يضر مع اسمه شيء في الأرض ولا في السماء وهو السميع العليم","ثلاث مرات","رواه الترمذي"},{"morning","رضيت بالله","رضيت بالله رباً وبالإسلام ديناً وبمحمد ﷺ نبياً","ثلاث مرات","رواه أبو داود"},{"evening","أمسينا وأمسى الملك","أمسينا وأمسى الملك لله، والحمد لله، لا إله إلا الله وحده لا شريك له","","رواه مسلم"},{"evening","اللهم بك أمسينا","اللهم بك أمسينا وبك أصبحنا وبك نحيا وبك نموت وإليك المصير","","رواه الترمذي"},{"evening","أعوذ بكلمات الله","أعوذ بكلمات الله التامات من شر ما خلق","ثلاث مرات","رواه مسلم"},{"sleep","قبل النوم","باسمك اللهم أموت وأحيا","","رواه البخاري"},{"sleep","تسليم النفس","اللهم أسلمت نفسي إليك، ووجهت وجهي إليك، وفوضت أمري إليك","","رواه البخاري"},{"sleep","آية الكرسي","يُقرأ آية الكرسي عند النوم","","رواه البخاري"},{"sleep","التسبيح قبل النوم","سبحان الله (33)، الحمد لله (33)، الله أكبر (34)","","رواه البخاري"},{"general","كفارة المجلس","سبحانك اللهم وبحمدك، أشهد أن لا إله إلا أنت، أستغفرك وأتوب إليك","","رواه الترمذي"},{"general","ذكر الصباح والمساء","اللهم عافني في بدني، اللهم عافني في سمعي، اللهم عافني في بصري","","رواه أبو داود"},{"general","الصلاة على النبي","اللهم صلِّ وسلّم على نبينا محمد","",""},{"general","أفضل الذكر","لا إله إلا الله","","رواه الترمذي"},
    };

    /**
     * Each row is the Arabic hadith text followed by its source; this table also has no English
     * column. There are 40 rows, so any index into it must stay below HADITHS.length.
     */
    static final String[][] HADITHS = {
{"إنما الأعمال بالنيات، وإنما لكل امرئ ما نوى","متفق عليه"},{"إذا مات الإنسان انقطع عنه عمله إلا من ثلاثة: إلا من صدقة جارية، أو علم يُنتفع به، أو ولد صالح يدعو له","رواه مسلم"},{"من بنى مسجداً لله بنى الله له في الجنة مثله","متفق عليه"},{"صلاة الجماعة أفضل من صلاة الفذّ بسبع وعشرين درجة","متفق عليه"},{"من غدا إلى المسجد أو راح، أعدّ الله له نُزُله من الجنة كلما غدا أو راح","متفق عليه"},{"إذا دخل أحدكم المسجد فليركع ركعتين قبل أن يجلس","متفق عليه"},{"لو يعلم الناس ما في النداء والصف الأول، ثم لم يجدوا إلا أن يستهموا عليه لاستهموا","متفق عليه"},{"سوّوا صفوفكم، فإن تسوية الصفوف من إقامة الصلاة","رواه البخاري"},{"من صلّى البَرْدَيْن دخل الجنة","متفق عليه"},{"من توضأ فأحسن الوضوء خرجت خطاياه من جسده، حتى تخرج من تحت أظفاره","رواه مسلم"},{"الطُّهور شطر الإيمان","رواه مسلم"},{"أقرب ما يكون العبد من ربه وهو ساجد، فأكثروا الدعاء","رواه مسلم"},{"الدعاء هو العبادة","رواه أبو داود والترمذي"},{"من قال: سبحان الله وبحمده، في يوم مائة مرة، حُطّت خطاياه وإن كانت مثل زبد البحر","متفق عليه"},{"خيركم من تعلّم القرآن وعلّمه","رواه البخاري"},{"أحبّ الأعمال إلى الله أدومها وإن قلّ","متفق عليه"},{"من سلك طريقاً يلتمس فيه علماً سهّل الله له به طريقاً إلى الجنة","رواه مسلم"},{"من دلّ على خير فله مثل أجر فاعله","رواه مسلم"},{"لا يؤمن أحدكم حتى يحبّ لأخيه ما يحبّ لنفسه","متفق عليه"},{"من كان يؤمن بالله واليوم الآخر فليقل خيراً أو ليصمت","متفق عليه"},{"المسلم من سلم المسلمون من لسانه ويده","متفق عليه"},{"من حسن إسلام المرء تركه ما لا يعنيه","رواه الترمذي"},{"الدين النصيحة","رواه مسلم"},{"اتّق الله حيثما كنت، وأتبع السيئة الحسنة تمحها، وخالق الناس بخلق حسن","رواه الترمذي"},{"لا تغضب","رواه البخاري"},{"ليس الشديد بالصُّرَعة، إنما الشديد الذي يملك نفسه عند الغضب","متفق عليه"},{"الكلمة الطيبة صدقة","متفق عليه"},{"تبسّمك في وجه أخيك لك صدقة","رواه الترمذي"},{"اتقوا النار ولو بشقّ تمرة","متفق عليه"},{"ما نقصت صدقة من مال","رواه مسلم"},{"الراحمون يرحمهم الرحمن","رواه أبو داود والترمذي"},{"من لا يَرحم لا يُرحم","متفق عليه"},{"يسّروا ولا تعسّروا، وبشّروا ولا تنفّروا","متفق عليه"},{"المؤمن للمؤمن كالبنيان يشدّ بعضه بعضاً","متفق عليه"},{"إن الله لا ينظر إلى صوركم وأموالكم، ولكن ينظر إلى قلوبكم وأعمالكم","رواه مسلم"},{"البرّ حسن الخلق","رواه مسلم"},{"أكمل المؤمنين إيماناً أحسنهم خُلُقاً","رواه أبو داود والترمذي"},{"إن الله طيّب لا يقبل إلا طيّباً","رواه مسلم"},{"لا يدخل الجنة قاطع","متفق عليه"},{"إن العبد ليتكلم بالكلمة من رضوان الله لا يُلقي لها بالاً، يرفعه الله بها درجات","رواه البخاري"},
    };

    /**
     * A flat list of six Arabic phrases with no source or translation, unlike the two-dimensional
     * tables around it.
     */
    static final String[] TICKER = {"سبحان الله وبحمده، سبحان الله العظيم","لا إله إلا الله وحده لا شريك له، له الملك وله الحمد وهو على كل شيء قدير","اللهم صلِّ وسلّم على نبينا محمد","أستغفر الله العظيم وأتوب إليه","الحمد لله على كل حال","سبحان الله، والحمد لله، ولا إله إلا الله، والله أكبر"};

    /**
     * Each row is the Arabic text and then a second field that is empty in every row. A reader
     * that shows that second field will therefore get an empty string.
     */
    static final String[][] CARDS = {
{"﴿ إِنَّ الصَّلَاةَ كَانَتْ عَلَى الْمُؤْمِنِينَ كِتَابًا مَّوْقُوتًا ﴾",""},{"﴿ وَأَقِيمُوا الصَّلَاةَ وَآتُوا الزَّكَاةَ وَأَطِيعُوا الرَّسُولَ لَعَلَّكُمْ تُرْحَمُونَ ﴾",""},{"قال ﷺ: «الصلاةُ نورٌ»",""},{"قال ﷺ: «أفضلُ الصلاةِ بعد الفريضةِ صلاةُ الليلِ»",""},
    };

    /**
     * Each row has five fields: an id, the Arabic phrase, a repetition count as text, the
     * listener's reply, and an English translation. The reply equals the phrase on every row
     * except salah and falah, which both take the same different reply. The counts run 4, 2, 2, 2,
     * 2, 2, 2, 1. The fajr row is the only one whose id is also a prayer key in LABELS.
     */
    static final String[][] ADHAN = {
{"takbir","الله أكبر","4","الله أكبر","Allah is the Greatest"},{"shahada1","أشهد أن لا إله إلا الله","2","أشهد أن لا إله إلا الله","I bear witness that there is no god but Allah"},{"shahada2","أشهد أنّ محمداً رسول الله","2","أشهد أنّ محمداً رسول الله","I bear witness that Muhammad is the Messenger of Allah"},{"salah","حيّ على الصلاة","2","لا حول ولا قوة إلا بالله","Come to prayer"},{"falah","حيّ على الفلاح","2","لا حول ولا قوة إلا بالله","Come to success"},{"fajr","الصلاة خيرٌ من النوم","2","الصلاة خيرٌ من النوم","Prayer is better than sleep"},{"takbir2","الله أكبر","2","الله أكبر","Allah is the Greatest"},{"tahlil","لا إله إلا الله","1","لا إله إلا الله","There is no god but Allah"},
    };

    /**
     * A two-element pair, with Arabic at index 0 and English at index 1.
     */
    static final String[] ADHAN_HADITH = {"«إذا سمعتم المؤذن فقولوا مثل ما يقول، ثم صلّوا عليّ…» — رواه مسلم","\"When you hear the muezzin, repeat what he says, then send blessings upon me…\" — Muslim"};

    /**
     * Same two-element layout: Arabic at index 0, English at index 1.
     */
    static final String[] SALAWAT = {"اللهم صلِّ على محمد وعلى آل محمد، كما صلّيت على إبراهيم وعلى آل إبراهيم، إنك حميد مجيد","O Allah, send blessings upon Muhammad and the family of Muhammad, as You sent blessings upon Ibrahim…"};

    /**
     * Three elements: Arabic, English, then source. This order differs from BETWEEN and SUNNAH,
     * which put the source before the English text, so index 1 means different things in these
     * tables.
     */
    static final String[] WASILA = {"اللهم ربّ هذه الدعوة التامة، والصلاة القائمة، آتِ محمداً الوسيلة والفضيلة، وابعثه مقاماً محموداً الذي وعدته","O Allah, Lord of this perfect call and established prayer, grant Muhammad al-Wasilah and virtue, and raise him to the praised station You promised him","رواه البخاري"};

    /**
     * Each row is Arabic text, then its source, then an English translation. In the third row, the
     * source field holds a Quran reference rather than a narrator.
     */
    static final String[][] BETWEEN = {
{"«الدعاء لا يُرَدّ بين الأذان والإقامة»","رواه أبو داود والترمذي","Supplication between the adhan and iqama is not rejected"},{"اللهم إني أسألك العفو والعافية في الدنيا والآخرة","رواه ابن ماجه","O Allah, I ask You for pardon and well-being in this world and the next"},{"﴿ رَبَّنَا آتِنَا فِي الدُّنْيَا حَسَنَةً وَفِي الْآخِرَةِ حَسَنَةً وَقِنَا عَذَابَ النَّارِ ﴾","البقرة: 201","Our Lord, give us good in this world and good in the Hereafter, and protect us from the Fire"},{"اللهم إني أسألك الجنة، وأعوذ بك من النار","رواه أبو داود","O Allah, I ask You for Paradise and seek refuge in You from the Fire"},{"«بين كل أذانين صلاة»","متفق عليه","Between every adhan and iqama there is a prayer"},{"يا مقلّب القلوب، ثبّت قلبي على دينك","رواه الترمذي","O Turner of hearts, keep my heart firm upon Your religion"},{"«إذا دخل أحدكم المسجد فليركع ركعتين قبل أن يجلس»","متفق عليه","When one of you enters the mosque, let him pray two rak‘ahs before sitting"},{"اللهم أعنّي على ذكرك وشكرك وحسن عبادتك","رواه أبو داود والنسائي","O Allah, help me remember You, thank You and worship You well"},
    };

    /**
     * Each row has four fields: a prayer key, the Arabic hadith, its source, and an English
     * translation. Only fajr, dhuhr, asr, maghrib and isha have rows. A lookup by the sunrise or
     * jumuah key from LABELS therefore finds nothing, and the caller must handle that miss.
     */
    static final String[][] SUNNAH = {
{"fajr","«ركعتا الفجر خيرٌ من الدنيا وما فيها»","رواه مسلم","The two rak‘ahs of Fajr are better than the world and all it contains"},{"dhuhr","«من حافظ على أربع ركعات قبل الظهر وأربع بعدها حرّمه الله على النار»","رواه أبو داود والترمذي","Whoever keeps four rak‘ahs before Dhuhr and four after, Allah forbids him from the Fire"},{"asr","«رحم الله امرأً صلّى قبل العصر أربعاً»","رواه أبو داود والترمذي","May Allah have mercy on one who prays four before Asr"},{"maghrib","«صلّوا قبل المغرب»","رواه البخاري","Pray before Maghrib"},{"isha","«بين كل أذانين صلاة»","متفق عليه","Between every adhan and iqama there is a prayer"},
    };

    /**
     * A two-element pair, with Arabic at index 0 and English at index 1.
     */
    static final String[] IQAMA_NOW = {"قد قامت الصلاة","The prayer has begun"};

    /**
     * Each of the ten rows is an Arabic title and then an Arabic hadith. The hadith field has its
     * source inline after an em dash, instead of in a separate column as in BETWEEN.
     */
    static final String[][] FRIDAY_SUNNAH = {
{"الغُسل يوم الجمعة","قال ﷺ: «غُسلُ يومِ الجمعةِ واجبٌ على كلِّ مُحتلمٍ» — رواه البخاري ومسلم"},{"التطيّب ولبس أحسن الثياب","قال ﷺ: «مَن اغتسلَ يومَ الجمعةِ، ولبسَ من أحسنِ ثيابِه، ومسَّ من طيبِه...» — رواه أحمد"},{"السواك وتنظيف الفم","قال ﷺ: «لولا أن أشقَّ على أمتي لأمرتُهم بالسواكِ عند كلِّ صلاةٍ» — رواه البخاري"},{"التبكير إلى المسجد","قال ﷺ: «مَن بكَّر وراحَ في الساعةِ الأولى فكأنما قرَّبَ قُربانًا» — رواه البخاري ومسلم"},{"الدنو من الإمام والاستماع للخطبة","قال ﷺ: «مَن دنا من الإمامِ واستمعَ ولم يلغُ كان له كفلانِ من الأجرِ» — رواه أبو داود"},{"الصلاة على النبي ﷺ","قال ﷺ: «أكثِروا عليّ من الصلاةِ يومَ الجمعةِ، فإنها معروضةٌ عليّ» — رواه أبو داود"},{"قراءة سورة الكهف","قال ﷺ: «مَن قرأ سورةَ الكهفِ يومَ الجمعةِ أضاء له من النورِ ما بين الجمعتين» — رواه البيهقي"},{"الدعاء في الساعة الأخيرة","قال ﷺ: «فيها ساعةٌ لا يوافقُها عبدٌ مسلمٌ يسألُ اللهَ شيئًا إلا أعطاه» — رواه مسلم"},{"الإكثار من الذكر والصلاة على النبي ﷺ","قال ﷺ: «خيرُ يومٍ طلعت عليه الشمسُ يومُ الجمعة» — رواه مسلم"},{"عدم تخطّي رقاب المصلين","قال ﷺ لرجلٍ تخطّى: «اجلس فقد آذيتَ» — رواه أبو داود"}};

    /**
     * Same two-field layout as FRIDAY_SUNNAH: the dhikr text, then a hadith with its source inline
     * after an em dash.
     */
    static final String[][] FRIDAY_DHIKR = {
{"اللهم صلِّ وسلّم على نبينا محمد","قال ﷺ: «أكثِروا عليّ من الصلاةِ يومَ الجمعةِ» — رواه أبو داود"},{"سبحان الله وبحمده، سبحان الله العظيم","قال ﷺ: «كلمتانِ خفيفتانِ على اللسانِ، ثقيلتانِ في الميزانِ» — رواه البخاري ومسلم"},{"لا إله إلا الله وحده لا شريك له، له الملك وله الحمد وهو على كل شيء قدير","قال ﷺ: «مَن قالها مئةَ مرةٍ في يومٍ كانت له عدلَ عشرِ رقابٍ» — رواه البخاري"},{"أستغفر الله العظيم وأتوب إليه","قال ﷺ: «واللهِ إني لأستغفرُ اللهَ وأتوبُ إليه في اليومِ أكثرَ من سبعينَ مرة» — رواه البخاري"},{"اللهم اغفر لي ولوالديّ وللمؤمنين والمؤمنات","قال ﷺ: «دعوةُ المرءِ المسلمِ لأخيهِ بظهرِ الغيبِ مستجابةٌ» — رواه مسلم"},{"حسبي الله لا إله إلا هو عليه توكلت وهو رب العرش العظيم","قال ﷺ: «مَن قالها سبعَ مراتٍ كفاه اللهُ ما أهمّه» — رواه أبو داود"},{"اللهم إني أسألك من فضلك العظيم","قال ﷺ: «إنَّ اللهَ يحبُّ أن يُسألَ من فضلِه» — رواه الترمذي"},{"لا حول ولا قوة إلا بالله","قال ﷺ: «ألا أدلُّك على كنزٍ من كنوزِ الجنة؟ لا حولَ ولا قوةَ إلا بالله» — رواه البخاري"},{"اللهم أصلح لي دنياي وآخرتي","قال ﷺ: «مَن صلَّى عليّ صلاةً صلّى اللهُ عليه بها عشرًا» — رواه مسلم"},{"سبحان الله والحمد لله ولا إله إلا الله والله أكبر","قال ﷺ: «الباقياتُ الصالحاتُ: سبحانَ اللهِ والحمدُ للهِ...» — رواه مسلم"}};

    /**
     * Each row is an Arabic title and a hadith with its source inline. The first row names Monday
     * and the second names Thursday, so code that picks a row by weekday depends on that order.
     */
    static final String[][] FASTING = {
{"اليوم يومُ صيامٍ — الاثنين","قال ﷺ: «تُعرَضُ الأعمالُ يومَ الاثنينِ والخميسِ، فأحبُّ أن يُعرَضَ عملي وأنا صائمٌ» — رواه الترمذي"},{"اليوم يومُ صيامٍ — الخميس","سُئل ﷺ عن صيامِ الاثنينِ والخميسِ فقال: «إنهما يومانِ تُعرَضُ فيهما الأعمالُ» — رواه أبو داود"},{"لا تنسَ نيّة الصيام والسحور","قال ﷺ: «تسحّروا فإنَّ في السحورِ بركةً» — رواه البخاري ومسلم"},{"أجّر نفسك ولو بصيام تطوّع","قال ﷺ: «مَن صام يومًا في سبيلِ الله بعَّد اللهُ وجهَه عن النارِ سبعينَ خريفًا» — رواه البخاري"},{"اغتنم الدعاء عند الإفطار","قال ﷺ: «للصائمِ عند فطرِه دعوةٌ لا تُردّ» — رواه ابن ماجه"}};

    /**
     * Each row is a verse and its reference written as the surah name, a colon and the verse
     * number. For example, "الكهف: 110" marks verse 110, and the last row holds it.
     */
    static final String[][] KAHF = {
{"﴿ الْحَمْدُ لِلَّهِ الَّذِي أَنزَلَ عَلَىٰ عَبْدِهِ الْكِتَابَ وَلَمْ يَجْعَل لَّهُ عِوَجًا ﴾","الكهف: 1"},{"﴿ قَيِّمًا لِّيُنذِرَ بَأْسًا شَدِيدًا مِّن لَّدُنْهُ ﴾","الكهف: 2"},{"﴿ إِنَّا جَعَلْنَا مَا عَلَى الْأَرْضِ زِينَةً لَّهَا لِنَبْلُوَهُمْ أَيُّهُمْ أَحْسَنُ عَمَلًا ﴾","الكهف: 7"},{"﴿ وَاصْبِرْ نَفْسَكَ مَعَ الَّذِينَ يَدْعُونَ رَبَّهُم بِالْغَدَاةِ وَالْعَشِيِّ يُرِيدُونَ وَجْهَهُ ﴾","الكهف: 28"},{"﴿ وَقُلِ الْحَقُّ مِن رَّبِّكُمْ فَمَن شَاءَ فَلْيُؤْمِن وَمَن شَاءَ فَلْيَكْفُرْ ﴾","الكهف: 29"},{"﴿ إِنَّ الَّذِينَ آمَنُوا وَعَمِلُوا الصَّالِحَاتِ كَانَتْ لَهُمْ جَنَّاتُ الْفِرْدَوْسِ نُزُلًا ﴾","الكهف: 107"},{"﴿ قُل لَّوْ كَانَ الْبَحْرُ مِدَادًا لِّكَلِمَاتِ رَبِّي لَنَفِدَ الْبَحْرُ قَبْلَ أَن تَنفَدَ كَلِمَاتُ رَبِّي ﴾","الكهف: 109"},{"﴿ قُلْ إِنَّمَا أَنَا بَشَرٌ مِّثْلُكُمْ يُوحَىٰ إِلَيَّ أَنَّمَا إِلَٰهُكُمْ إِلَٰهٌ وَاحِدٌ ﴾","الكهف: 110"},
    };

    /**
     * Each row has four fields: month, day of month, Arabic name and English name. The "11","1"
     * row's English text reads "1 Nov", which shows that the first field is the month and the
     * second is the day.
     */
    static final String[][] NATIONAL = {
{"2","18","اليوم الوطني للشهيد","National Martyrs' Day"},{"3","19","عيد النصر","Victory Day"},{"7","5","عيد الاستقلال","Independence Day"},{"10","17","اليوم الوطني للهجرة","National Emigration Day"},{"11","1","عيد الثورة (1 نوفمبر 1954)","Revolution Day (1 Nov 1954)"},
    };

    /**
     * Uses the same month, day, Arabic, English layout as NATIONAL, but the months here are Hijri.
     * For example, "9","1" is the first day of Ramadan, and "12","10" is Eid al-Adha.
     */
    static final String[][] ISLAMIC = {
{"1","1","رأس السنة الهجرية","Islamic New Year"},{"1","10","عاشوراء","Ashura"},{"9","1","أول أيام رمضان","First day of Ramadan"},{"9","21","بداية العشر الأواخر من رمضان","The last ten nights of Ramadan begin"},{"9","27","ليلة 27 — تُرجى فيها ليلة القدر","Night 27 — Laylat al-Qadr is hoped for"},{"10","1","عيد الفطر المبارك","Eid al-Fitr"},{"12","1","العشر الأوائل من ذي الحجة","The first ten days of Dhul-Hijjah"},{"12","9","يوم عرفة","Day of Arafah"},{"12","10","عيد الأضحى المبارك","Eid al-Adha"},
    };

    /**
     * Each date falls one day before the event it announces, which is why the text says
     * "tomorrow". ISLAMIC lists Ashura at month 1, day 10, so its reminder is dated 1, 9. ISLAMIC
     * lists the Day of Arafah at 12, 9, so its reminder is dated 12, 8.
     */
    static final String[][] FAST_REMINDERS = {
{"1","9","غداً عاشوراء — صيامه يكفّر السنة الماضية","Tomorrow is Ashura — fasting it expiates the past year"},{"12","8","غداً يوم عرفة — صيامه يكفّر سنتين","Tomorrow is the Day of Arafah — fasting it expiates two years"},
    };

    /**
     * The names of Allah, one shown each day in turn: the name, then a short meaning.
     */
    static final String[][] ASMA = {
{"الرحمن","واسع الرحمة"},{"الرحيم","دائم الرحمة بعباده"},{"الملك","المالك لكل شيء"},{"القدوس","المنزّه عن كل نقص"},{"السلام","السالم من العيوب"},{"المؤمن","المصدّق لرسله، الآمن"},{"المهيمن","الرقيب الحافظ"},{"العزيز","الغالب الذي لا يُغلب"},{"الجبار","القاهر المصلح"},{"المتكبر","المتعالي عن صفات الخلق"},
{"الخالق","الموجد من العدم"},{"البارئ","المميّز لخلقه"},{"المصوّر","المعطي كل شيء صورته"},{"الغفار","كثير المغفرة"},{"القهار","الغالب لكل شيء"},{"الوهاب","كثير العطاء"},{"الرزاق","المتكفّل بالرزق"},{"الفتاح","الفاتح أبواب الخير"},{"العليم","المحيط علمه بكل شيء"},{"القابض","الذي يقبض الأرزاق"},
{"الباسط","الذي يبسط الرزق"},{"الخافض","الذي يخفض الجبارين"},{"الرافع","الذي يرفع المؤمنين"},{"المعز","الذي يعطي العزة"},{"المذل","الذي يذل من يشاء"},{"السميع","الذي يسمع كل شيء"},{"البصير","الذي يرى كل شيء"},{"الحكم","الحاكم بين عباده"},{"العدل","الذي لا يظلم"},{"اللطيف","الرفيق بعباده"},
{"الخبير","العالم بخفايا الأمور"},{"الحليم","الذي لا يعجل بالعقوبة"},{"العظيم","ذو العظمة والجلال"},{"الغفور","الساتر للذنوب"},{"الشكور","المثيب على القليل"},{"العلي","العالي فوق خلقه"},{"الكبير","العظيم الشأن"},{"الحفيظ","الحافظ لكل شيء"},{"المقيت","المعطي القوت"},{"الحسيب","الكافي المحاسب"},
{"الجليل","ذو الجلال"},{"الكريم","كثير الخير والجود"},{"الرقيب","المطّلع على كل شيء"},{"المجيب","المجيب لدعاء عباده"},{"الواسع","واسع العطاء والعلم"},{"الحكيم","ذو الحكمة في أفعاله"},{"الودود","المحب لعباده الصالحين"},{"المجيد","واسع الكرم والشرف"},{"الباعث","باعث الخلق يوم القيامة"},{"الشهيد","الحاضر الذي لا يغيب عنه شيء"},
{"الحق","الثابت الذي لا يزول"},{"الوكيل","المتكفّل بأمور خلقه"},{"القوي","كامل القوة"},{"المتين","شديد القوة"},{"الولي","الناصر لعباده"},{"الحميد","المحمود في كل حال"},{"المحصي","المحيط بكل شيء عدداً"},{"المبدئ","الذي بدأ الخلق"},{"المعيد","الذي يعيد الخلق"},{"المحيي","خالق الحياة"},
{"المميت","خالق الموت"},{"الحي","دائم الحياة"},{"القيوم","القائم بنفسه المقيم لغيره"},{"الواجد","الغني الذي لا يفتقر"},{"الماجد","كثير الإحسان"},{"الواحد","المتفرّد بلا شريك"},{"الصمد","المقصود في الحوائج"},{"القادر","ذو القدرة التامة"},{"المقتدر","تام القدرة"},{"المقدم","الذي يقدّم من يشاء"},
{"المؤخر","الذي يؤخّر من يشاء"},{"الأول","الذي ليس قبله شيء"},{"الآخر","الذي ليس بعده شيء"},{"الظاهر","العالي فوق كل شيء"},{"الباطن","العالم بالخفايا"},{"الوالي","المالك المتصرّف"},{"المتعالي","المنزّه عن صفات الخلق"},{"البر","المحسن لعباده"},{"التواب","الذي يقبل التوبة"},{"المنتقم","الذي ينتقم من الظالمين"},
{"العفو","الذي يمحو الذنوب"},{"الرؤوف","شديد الرحمة"},{"مالك الملك","المتصرّف في ملكه"},{"ذو الجلال والإكرام","صاحب العظمة والكرم"},{"المقسط","العادل في حكمه"},{"الجامع","الذي يجمع الخلق"},{"الغني","الذي لا يحتاج لأحد"},{"المغني","الذي يغني من يشاء"},{"المانع","الذي يمنع ما يشاء"},{"الضار","المقدّر للضر بحكمته"},
{"النافع","المقدّر للنفع"},{"النور","منوّر السماوات والأرض"},{"الهادي","الذي يهدي عباده"},{"البديع","الخالق على غير مثال"},{"الباقي","الدائم الذي لا يفنى"},{"الوارث","الباقي بعد فناء الخلق"},{"الرشيد","المرشد إلى الصواب"},{"الصبور","الذي لا يعجل"},{"الله","الاسم الجامع للأسماء الحسنى"},
    };

    /** Returns the theme row with the given id, or the first theme when none matches. */
    static String[] theme(String id) {
        // The scan calls equals on the row id, not on the argument, so a null id matches no row
        // and raises no exception. The first matching row wins. For example, theme("ocean")
        // returns the ocean row.
        for (String[] t : THEMES) if (t[0].equals(id)) return t;
        // Reached for a null, empty or unknown id. For example, theme("unknown") returns the gold
        // row, so callers never receive null.
        return THEMES[0];
    }
}
