/*
 * Holds one exam question with its list of ExamAnswer options and carries it through a Parcel.
 * writeToParcel and the protected constructor must keep the same field order, and the nested
 * answers are rebuilt with ExamAnswer.CREATOR.
 */
package com.syrefen.dentaltown.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

//Exam Questions
public class ExamQuestion implements Parcelable {

    /**
     * Neither id nor courseId is written to the parcel, so both come back as 0 on a copy made
     * through CREATOR.
     */
    public long id;
    public int questionId; //ContinuingEducationTestQuestionID
    public int courseId; //ContinuingEducationCourseID
    public String questionText; //ContinuingEducationTestQuestion

    //Answers
    public ArrayList<ExamAnswer> answers;

    //This will only be set when the exam has been completed
    public int currentAnswer;

    ////////////////////////////////////////
    //Garbage
    ////////////////////////////////////////

    public ExamQuestion() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.questionId);
        dest.writeString(this.questionText);
        // A typed list is written as a count followed by each answer's own writeToParcel, so a
        // null answers list is read back as null.
        dest.writeTypedList(this.answers);
        dest.writeInt(this.currentAnswer);
    }

    protected ExamQuestion(Parcel in) {
        this.questionId = in.readInt();
        this.questionText = in.readString();
        this.answers = in.createTypedArrayList(ExamAnswer.CREATOR);
        this.currentAnswer = in.readInt();
    }

    public static final Parcelable.Creator<ExamQuestion> CREATOR = new Parcelable.Creator<ExamQuestion>() {
        @Override
        public ExamQuestion createFromParcel(Parcel source) {
            return new ExamQuestion(source);
        }

        @Override
        public ExamQuestion[] newArray(int size) {
            return new ExamQuestion[size];
        }
    };
}
