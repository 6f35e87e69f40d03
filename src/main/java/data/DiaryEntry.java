package data;

/**
 * One diary entry of a streamer's profile (subj, cont, time, mood in the code 6 reply).
 */
public class DiaryEntry {
    private String title;
    private String content;
    private String date;
    private String mood;

    /**
     * The subj, cont, time and mood strings are stored as given; none is parsed or checked for
     * null.
     */
    public DiaryEntry(String title, String content, String date, String mood) {
        this.title = title;
        this.content = content;
        this.date = date;
        this.mood = mood;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getDate() {
        return date;
    }

    public String getMood() {
        return mood;
    }
}
