/*
 * Holds a board's code, title, numeric id and category as a mutable bean that Android can pass
 * between components through a Parcel. Identity rests on the code alone: equals and hashCode both
 * use it, so two boards with the same code but different titles match. toString builds a display
 * label from code and title.
 */
package melrorix.chanburauza.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Board implements Parcelable {
    protected String code;
    protected String title;
    protected int id;
    protected String category;

    public Board() {
    }

    public Board(String code, String title, int id, String category) {
        this.code = code;
        this.title = title;
        this.id = id;
        this.category = category;
    }

    public String getCode() {
        return code;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getId() {
        return id;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getCategory() {
        return category;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o){
        // Only code is compared, so title, id and category have no effect on equality.
        return o instanceof Board && code.equals(((Board) o).getCode());
    }

    @Override
    public int hashCode() {
        // Uses the same field as equals, so a Board works as a hash key by its code.
        return code.hashCode();
    }

    @Override
    public String toString() {
        // For code "g" and title "Tech" this gives "/g/ - Tech".
        return "/" + code + "/ - " + title;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.code);
        dest.writeString(this.title);
        dest.writeInt(this.id);
        dest.writeString(this.category);
    }

    /**
     * Reads code, title, id, category in the same order writeToParcel writes them; reordering
     * either side shifts every later field.
     */
    protected Board(Parcel in) {
        this.code = in.readString();
        this.title = in.readString();
        this.id = in.readInt();
        this.category = in.readString();
    }

    public static final Parcelable.Creator<Board> CREATOR = new Parcelable.Creator<Board>() {
        @Override
        public Board createFromParcel(Parcel source) {
            return new Board(source);
        }

        @Override
        public Board[] newArray(int size) {
            return new Board[size];
        }
    };
}
