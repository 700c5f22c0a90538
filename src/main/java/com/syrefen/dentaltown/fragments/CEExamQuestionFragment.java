/*
 * Shows one exam question with one button per answer and reports the chosen answer to the host
 * activity. In an open exam, a tap selects one answer at a time, records it in the shared
 * ExamAnswer objects through isSelected, and calls the host's OnFragmentInteractionListener. In a
 * completed exam, no click listener is set; correct answers appear selected and disabled. The host
 * can set highlightIncorrectAnswerId before the view is built, and call disableCurrentSelection,
 * to grey out a wrong choice. The fragment instance is retained, so these fields survive activity
 * recreation and the buttons are rebuilt from the model.
 */
package com.syrefen.dentaltown.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.syrefen.dentaltown.R;
import com.syrefen.dentaltown.models.ExamAnswer;
import com.syrefen.dentaltown.models.ExamQuestion;

public class CEExamQuestionFragment extends Fragment {

	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";

	private ExamQuestion question;
	private boolean isCompleted;
	/**
	 * The button the user last tapped; used to undo its selection on the next tap and by
	 * disableCurrentSelection.
	 */
	private Button lastSelectedAnswer;
	/**
	 * The answer whose button is built disabled; any tap resets it to -1.
	 */
	public int highlightIncorrectAnswerId;

	private OnFragmentInteractionListener mListener;

	private String mParam1;

	public static CEExamQuestionFragment newInstance(ExamQuestion question, boolean isCompleted) {
		CEExamQuestionFragment fragment = new CEExamQuestionFragment();
		Bundle args = new Bundle();
		args.putParcelable(ARG_PARAM1, question);
		args.putBoolean(ARG_PARAM2, isCompleted);
		fragment.setArguments(args);
		return fragment;
	}

	public CEExamQuestionFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		if (args != null) {
			question = args.getParcelable(ARG_PARAM1);
			isCompleted = args.getBoolean(ARG_PARAM2);
		}
		// Retaining the instance keeps question, the selection flags and
		// highlightIncorrectAnswerId when the activity is recreated.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_ce_exam_question, container, false);

		TextView questionText = ((TextView) view.findViewById(R.id.ExamQuestionText));
		questionText.setText(question.questionText);

		final ViewGroup answerChoices = (ViewGroup) view.findViewById(R.id.ExamAnswerChoices);

		for (int position = 0; position < question.answers.size(); position++)
		{
			final ExamAnswer answer = question.answers.get(position);

			View answerChoice = inflater.inflate(R.layout.view_exam_question_answer_choice, null);

			final Button choice = (Button) answerChoice.findViewById(R.id.ExamAnswerChoiceButton);
			if (!isCompleted) {
				choice.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// The previous answer is cleared in the model and its button re-enabled,
						// so a button disabled by disableCurrentSelection becomes tappable again
						// once another is picked.
						if (lastSelectedAnswer != null) {
							clearSelection();
							lastSelectedAnswer.setSelected(false);
							lastSelectedAnswer.setEnabled(true);
						}

						highlightIncorrectAnswerId = -1;

						answer.isSelected = true;
						choice.setSelected(true);
						lastSelectedAnswer = choice;

						onAnswerPressed(answer);
					}
				});

				// Restores the highlight from the model when the view is rebuilt.
				if (answer.isSelected) {
					choice.setSelected(true);
					lastSelectedAnswer = choice;
				}

				// Runs after the restore, so it wins. If the id is 7 and answer 7 was selected,
				// that button ends up unselected and disabled.
				if (highlightIncorrectAnswerId == answer.answerId)
				{
					choice.setSelected(false);
					choice.setEnabled(false);
				}
			} else {
				// Correct answers show as selected and disabled; the others only stop taking
				// focus.
				if (answer.isCorrect) {
					choice.setSelected(true);
					choice.setEnabled(false);
				} else
					choice.setFocusable(false);
			}
			choice.setText(answer.answerText);
			answerChoices.addView(answerChoice);
		}

		return view;
	}

	/**
	 * Does nothing while detached, when the listener is null.
	 */
	public void onAnswerPressed(ExamAnswer answer) {
		if (mListener != null) {
			mListener.onFragmentInteraction(question, answer);
		}
	}

	/**
	 * The host activity must implement OnFragmentInteractionListener; otherwise attaching fails
	 * with a ClassCastException naming the activity.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (OnFragmentInteractionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	/**
	 * Changes only the model flags; buttons keep their state until the caller updates them.
	 */
	public void clearSelection()
	{
		for (int position = 0; position < question.answers.size(); position++)
			question.answers.get(position).isSelected = false;
	}

	/**
	 * Greys out the last tapped button but leaves its isSelected flag true in the model.
	 */
	public void disableCurrentSelection()
	{
		if (lastSelectedAnswer != null)
		{
			lastSelectedAnswer.setSelected(false);
			lastSelectedAnswer.setEnabled(false);
		}
	}

	/**
	 * Implemented by the host activity, which receives the question together with the answer just
	 * tapped.
	 */
	public interface OnFragmentInteractionListener {
		public void onFragmentInteraction(ExamQuestion question, ExamAnswer answer);
	}
}
