/*
 * Holds process-wide state as static fields: two base server addresses, fixed text keys, mutable
 * selection and location values, notification and language constants, and two methods that build
 * lookup lists in three languages. Nothing guards the mutable fields, so every caller reads and
 * writes the same values directly, and those values last only as long as the process. The final
 * String and int fields are compile-time constants.
 */
package kz.tormebex.utils;

import java.util.ArrayList;
import java.util.List;

import kz.tormebex.R;
import kz.tormebex.models.ColorModel;
import kz.tormebex.models.LinkModel;
import kz.tormebex.models.Place;

/**
 * Every member is static, so no instance is needed to read any value.
 */
public class StaticValues {

    /**
     * Two base addresses for the same host, one https and one http. The field a caller builds on
     * decides the scheme of every request made from it. The system properties tormebex.mainURL
     * and tormebex.httpURL point both at another server (tests and the start command).
     */
    public static String MainURL = System.getProperty("tormebex.mainURL", "https://taxi-backend.example/");
    /**
     * Most String fields from here hold text equal or close to their own name. None of them is
     * final, so one assignment anywhere changes the text for every later reader.
     */
    public static String token = "token";
    public static String uName = "userName";
    public static String logTag = "_inTaxi";
    public static String phoneNumber = "phoneNumber";
    public static String placeId = "placeId";
    public static String lang = "lang";
    public static String cityFromId = "cityFromId";
    public static String cityToId = "cityToId";
    public static String intercityName = "intercityName";
    public static String fromCityName = "fromCityName";
    public static String toCityName = "toCityName";
    public static String minValue = "minValue";
    public static String defaultValue = "defaultValue";
    public static String nightMode = "nightMode";
    public static String balance = "balance";
    /**
     * Fields with no initializer, like this one, start as null. Int fields without one start at 0
     * and boolean fields at false. Readers must handle that unset state until some code assigns a
     * value.
     */
    public static String selectedPriceId;
    public static String mURL = "mURL";
    /**
     * The coordinates start as empty strings rather than null, so string calls on them do not
     * throw before a real value is assigned. They hold text, not numbers.
     */
    public static String current_lat = "";
    public static String current_lng = "";
    public static String regMark = "regMark";
    public static String regColor = "regColor";
    public static String regGosNumber = "regGosNumber";
    public static String smsCode = "smsCode";
    public static String userId = "userId";
    public static String enable = "enable";
    public static String disable = "disable";
    public static String fireBaseId = "fireBaseId";
    /**
     * Both base addresses are read from system properties once, when the class is first
     * initialized. Setting a property after that has no effect unless the field itself is
     * reassigned.
     */
    public static String httpURL = System.getProperty("tormebex.httpURL", "http://taxi-backend.example/");
    public static String intercityId = "intercityId";
    public static String mode = "mode";
    public static int size = 14;
    public static boolean isCityFrom = false;
    public static boolean isCityTo = false;
    public static boolean isIntercityFrom = false;
    public static String paymentId = "paymentId";
    /**
     * This flag is a boxed Boolean, unlike the primitive flags above. It can be assigned null, and
     * unboxing null in a condition throws NullPointerException.
     */
    public static Boolean serviceEnabled = false;
    public static Place st_place;
    public static String categoryId = "categoryId";
    public static String companyId = "companyId";
    public static String driverId = "driverId";
    public static String driverColor = "driverColor";
    public static String firstRate = "firstRate";
    public static String blacklist = "blacklist";
    public static String goHttp = "goHttp";
    public static String selectedIPrice;
    public static String selectedUsersCount;
    /**
     * Prebuilt share texts in which each \n is a line break. The two variants carry the same links
     * with different wording.
     */
    public static String whatsAppTextKz = "*💫CITYRIDE ТАКСИ 🇰🇿*\n\nАндройд ⤵️\nhttps://goo.gl/XXXXXX\n\niPhone ⤵️https://apps.apple.com/ru/app/id0000000000";
    public static String whatsAppTextRu = "*💫CITYRIDE ТАКСИ 🇰🇿*\n\nДля Андройд ⤵️ \nhttps://goo.gl/XXXXXX\n\nДля iPhone ⤵️\nhttps://apps.apple.com/ru/app/id0000000000";

    /**
     * Java copies compile-time constants like these into every class that reads them. Changing one
     * means recompiling those classes too.
     */
    public static final int NOTIFICATION_ID = 100;
    public static final int NOTIFICATION_ID_BIG_IMAGE = 101;
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String PUSH_NOTIFICATION = "pushNotification";
    public static final String UPDATE_CUSTOMS_LIST = "updateCustomsList";
    public static final String UPDATE_CUSTOM = "updateCustom";
    public static final String UPDATE_iCUSTOM = "updateICustom";
    /**
     * Unlike its final neighbours, this is a writable shared selection that starts at 0.
     */
    public static int selectedPrice;
    public static final String intercity = "intercity";
    public static final String truck = "truck";
    public static final String incityPushEnabled = "enabledCustomsPush";
    public static final String customId = "customId";
    public static final String offerOpened = "offerOpened";
    public static final String offerId = "offerId";
    public static final String truckPushEnabled = "truckPushEnabled";
    public static final String intercityPushEnabled = "intercityPushEnabled";
    public static final String myTheme = "myTheme";
    public static final String lightVal = "light";
    public static final String darkVal = "dark";
    public static String oneTimeVal = "oneTimeVal";
    public static final String inCity = "inCity";
    public static final String arrived = "arrived";
    public static String permissionGPS = "permissionGPS";
    /**
     * Shared page counter starting at 1; any code that changes it affects every other reader.
     */
    public static int page = 1;
    /**
     * Language tags in the two-letter ISO 639-1 form.
     */
    public static final String russian = "ru";
    public static final String kazakh = "kk";
    public static final String english = "en";
    public static int selectedPriceItem = 0;
    public static int selectedUsersItem = 0;
    public static String ActionId = "ActionId";
    public static String iCustomNotifications = "iCustomNotifications";
    public static String chanelPush = "chanelPush";
    public static String chanelBalans = "chanelBalans";
    public static String chanelOffer = "chanelOffer";
    public static String chanelNews = "chanelNews";
    public static String chanelCustom = "chanelCustom";
    public static String imagePath;
    public static final String TOPIC_GLOBAL = "global";
    /**
     * If used as a preferences file name, this names a file separate from the one StringSaver
     * uses, so StringSaver.getVal would not see values stored there.
     */
    public static final String SHARED_PREF = "ah_firebase";

    /**
     * Builds a fresh list on every call, so a caller may sort or change it without affecting other
     * callers. The 16 entries keep a fixed order, so index 1, for example, is always black. Each
     * entry holds three labels, the third in English, and a color resource id.
     */
    public static List<ColorModel> getColorsList() {
        List<ColorModel> colorsList = new ArrayList<>();
        colorsList.add(new ColorModel("Ақ", "Белый", "White", R.color.white));
        colorsList.add(new ColorModel("Қара", "Черный", "Black", R.color.black));
        colorsList.add(new ColorModel("Сұрғылт", "Серый", "Gray", R.color.gray));
        colorsList.add(new ColorModel("Күміс", "Серебристый", "Silver", R.color.silver));
        colorsList.add(new ColorModel("Қызыл", "Красный", "Red", R.color.red));
        colorsList.add(new ColorModel("Көк", "Синий", "Blue", R.color.blue));
        colorsList.add(new ColorModel("Жасыл", "Зеленый", "Green", R.color.green));
        colorsList.add(new ColorModel("Сары", "Желтый", "Yellow", R.color.yellow));
        colorsList.add(new ColorModel("Көкшіл", "Голубой", "Light Blue", R.color.light_blue));
        colorsList.add(new ColorModel("Күрең", "Бордовый", "Maroon", R.color.maroon));
        colorsList.add(new ColorModel("Қызғылт-сары", "Оранжевый", "Orange", R.color.orange));
        colorsList.add(new ColorModel("Ашық қоңыр", "Бежевый", "Beige", R.color.beige));
        colorsList.add(new ColorModel("Розовый", "Розовый", "Pink", R.color.pink));
        colorsList.add(new ColorModel("Алтын", "Золотистый", "Golden", R.color.golden));
        colorsList.add(new ColorModel("Қоңыр", "Коричневый", "Brown", R.color.brown));
        colorsList.add(new ColorModel("Күлгін", "Фиолетовый", "Purple", R.color.purple));
        return colorsList;
    }

    /**
     * Also rebuilt on each call: two entries, intercity then truck. Each has three labels, a
     * drawable resource id and a final 0.
     */
    public static List<LinkModel> getLinksList() {
        List<LinkModel> links = new ArrayList<>();
        links.add(new LinkModel("Қалаға", "Межгород", "Intercity", R.drawable.intercity_w, 0));
        links.add(new LinkModel("Жүк", "Груз", "Truck", R.drawable.truck_w, 0));
        return links;
    }
}
