/*
 * Holds one answer option of an exam question and carries it through a Parcel. writeToParcel and
 * the protected constructor move answerId, questionId, answerText and isCorrect in the same order,
 * and CREATOR calls that constructor.
 */
package com.syrefen.dentaltown.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Exam Answer Model
 *
 */
public class ExamAnswer implements Parcelable {

    public int answerId; //ContinuingEducationTestAnswerID
    public int questionId; //ContinuingEducationTestQuestionID
    public String answerText; //ContinuingEducationTestAnswerOption
    public boolean isCorrect; //IsCorrect

    /**
     * This field is not written to the parcel, so a copy rebuilt through CREATOR always starts
     * with isSelected false.
     */
    public boolean isSelected;

    ////////////////////////////////////////
    //Garbage
    ////////////////////////////////////////

    public ExamAnswer() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.answerId);
        dest.writeInt(this.questionId);
        dest.writeString(this.answerText);
        // The boolean goes out as a single byte, 1 or 0, and the constructor turns any non-zero
        // byte back into true.
        dest.writeByte(this.isCorrect ? (byte) 1 : (byte) 0);
    }

    protected ExamAnswer(Parcel in) {
        this.answerId = in.readInt();
        this.questionId = in.readInt();
        this.answerText = in.readString();
        this.isCorrect = in.readByte() != 0;
    }

    public static final Parcelable.Creator<ExamAnswer> CREATOR = new Parcelable.Creator<ExamAnswer>() {
        @Override
        public ExamAnswer createFromParcel(Parcel source) {
            return new ExamAnswer(source);
        }

        @Override
        public ExamAnswer[] newArray(int size) {
            return new ExamAnswer[size];
        }
    };
}
