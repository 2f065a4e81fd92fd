package ru.drarira.vksecrets;

import com.vk.sdk.VKScope;

/**
 * Constants shared across the app: the VK permissions asked at sign-in, the local broadcast
 * action, the pause between chained VK calls and the label tables that turn VK numeric codes into
 * Russian titles. Every table is indexed by the VK code itself, so index 0 is the "not set"
 * entry.
 */
public class Define {

    /**
     * Permissions requested by VKSdk.login. "offline" gives a token that does not expire, which the
     * background alarm needs.
     */
    public static final String[] SCOPE = new String[]{
            VKScope.FRIENDS,
            VKScope.PHOTOS,
            VKScope.AUDIO,
            VKScope.VIDEO,
            VKScope.DOCS,
            VKScope.STATUS,
            VKScope.WALL,
            VKScope.GROUPS,
            VKScope.MESSAGES,
            VKScope.OFFLINE
    };

    /**
     * Local broadcast sent after a favorite was refreshed, so open screens reload their lists.
     */
    public static final String RECEIVE_PUSH = "ru.drarira.vksecrets.RECEIVE_PUSH";

    /**
     * Pause in milliseconds between two chained VK requests (Thread.sleep and postDelayed). VK
     * allows about three requests per second for a user token.
     */
    public static final int currentDelay = 350;

    /**
     * VK "sex": 0 not set, 1 female, 2 male.
     */
    public static final String[] sex = new String[]{
            "Пол не указан",
            "Женский",
            "Мужской"
    };

    /**
     * VK "relation" 0..8. Position 0 is the "any status" choice of the search filter; the friend
     * analysis folds it into "status not specified".
     */
    public static final String[] relations = new String[]{
            "Любой статус",
            "Не женат / Не замужем",
            "Есть друг / Есть подруга",
            "Помолвлен / Помолвлена",
            "Женат / Замужем",
            "Всё сложно",
            "В активном поиске",
            "Влюблён / Влюблена",
            "В гражданском браке"
    };

    /**
     * Month names indexed by month number 1..12, as it appears in "bdate" ("d.M.yyyy").
     */
    public static final String[] monthList = new String[]{
            "Месяц не указан",
            "Январь",
            "Февраль",
            "Март",
            "Апрель",
            "Май",
            "Июнь",
            "Июль",
            "Август",
            "Сентябрь",
            "Октябрь",
            "Ноябрь",
            "Декабрь"
    };

    /**
     * VK personal.life_main 0..8 ("Главное в жизни").
     */
    public static final String[] lifeMain = new String[]{
            "Не выбрано",
            "Семья и дети",
            "Карьера и деньги",
            "Развлечения и отдых",
            "Наука и исследования",
            "Совершенствование мира",
            "Саморазвитие",
            "Красота и искусство",
            "Слава и влияние"
    };

    /**
     * VK personal.people_main 0..6 ("Главное в людях").
     */
    public static final String[] peopleMain = new String[]{
            "Не выбрано",
            "Ум и креативность",
            "Доброта и честность",
            "Красота и здоровье",
            "Власть и богатство",
            "Смелость и упорство",
            "Юмор и жизнелюбие"
    };

    /**
     * VK personal.smoking and personal.alcohol 0..5 (one table for both).
     */
    public static final String[] smokingOrAlcohol = new String[]{
            "Не выбрано",
            "Резко негативное",
            "Негативное",
            "Компромиссное",
            "Нейтральное",
            "Положительное"
    };

    /**
     * VK personal.political 0..9 ("Политические предпочтения").
     */
    public static final String[] politic = new String[]{
            "Не выбрано",
            "Коммунистические",
            "Социалистические",
            "Умеренные",
            "Либеральные",
            "Консервативные",
            "Монархические",
            "Ультраконсервативные",
            "Индифферентные",
            "Либертарианские"
    };

    /**
     * Keys of a VK user object, equal to the VK field names.
     */
    public static class VkUser {
        public static final String id = "id";
        public static final String domain = "domain";
        public static final String first_name = "first_name";
        public static final String last_name = "last_name";
        public static final String photo_50 = "photo_50";
        public static final String sex = "sex";
        public static final String deactivated = "deactivated";
        public static final String photo_id = "photo_id";
        public static final String verified = "verified";
        public static final String city = "city";
        public static final String site = "site";
        public static final String status = "status";
        public static final String followers_count = "followers_count";
        public static final String nickname = "nickname";
        public static final String relatives = "relatives";
        public static final String relation = "relation";
        public static final String personal = "personal";
        public static final String political = "political";
        public static final String langs = "langs";
        public static final String religion = "religion";
        public static final String inspired_by = "inspired_by";
        public static final String people_main = "people_main";
        public static final String life_main = "life_main";
        public static final String smoking = "smoking";
        public static final String alcohol = "alcohol";
        public static final String skype = "skype";
        public static final String facebook = "facebook";
        public static final String twitter = "twitter";
        public static final String livejournal = "livejournal";
        public static final String instagram = "instagram";
        public static final String wall_comments = "wall_comments";
        public static final String activities = "activities";
        public static final String interests = "interests";
        public static final String music = "music";
        public static final String movies = "movies";
        public static final String tv = "tv";
        public static final String books = "books";
        public static final String games = "games";
        public static final String about = "about";
        public static final String quotes = "quotes";
        public static final String can_post = "can_post";
        public static final String can_write_private_message = "can_write_private_message";
    }
}
