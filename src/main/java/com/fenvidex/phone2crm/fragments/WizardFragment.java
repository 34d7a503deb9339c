/*
 * Inflates the wizard screen from one of two layouts, chosen by a static flag. If inflating the
 * normal layout throws, the flag is set and the alternative layout is inflated instead; onStart
 * then loads three images into it through Utils.loadBackgroundDrawable. Because the flag is
 * static, it stays set for the rest of the process, so later instances go straight to the
 * alternative layout. Destroying the fragment finishes its host activity.
 */
package com.fenvidex.phone2crm.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.fenvidex.phone2crm.R;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.Utils;

import java.util.Objects;

public class WizardFragment extends Fragment {
    private static final String  TAG = "WizardFr";
    /**
     * Set only by an inflation failure and never cleared in this class.
     */
    private static boolean needLoadImgWizard = false;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        try {
            if (!needLoadImgWizard) {
                return inflater.inflate(R.layout.fragment_wizard, container, false);
            }
            return inflater.inflate(R.layout.fragment_wizard_m, container, false);
        }catch (Exception e){
            Log.e(TAG, "onCreateView E: " + e.getMessage());
            needLoadImgWizard = true;
            return inflater.inflate(R.layout.fragment_wizard_m, container, false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
        View view = getView();
        try {
            // Only the alternative layout has its images loaded in code; with the normal layout
            // this block is skipped.
            if(needLoadImgWizard) {
                Log.hd(TAG, "onStart load imgs");
                AppCompatImageView ivCallTrack = (AppCompatImageView) view.findViewById(R.id.iv_track_call);
                Utils.loadBackgroundDrawable(getView().getContext(), ivCallTrack, R.drawable.ic_track_call);
                AppCompatImageView ivVoiceCallM = (AppCompatImageView) view.findViewById(R.id.iv_voice_cm);
                Utils.loadBackgroundDrawable(getView().getContext(), ivVoiceCallM, R.drawable.ic_voice_cm);
                AppCompatImageView ivCrm = (AppCompatImageView) view.findViewById(R.id.iv_crm);
                Utils.loadBackgroundDrawable(getView().getContext(), ivCrm, R.drawable.ic_crm);
            }
        } catch (Exception e) {
            // Any failure while loading the images is logged and reported as an "ErrorLoadImg"
            // analytics event.
            Log.e(TAG, "onStart ivCallTrack E:" + e.getMessage());
            Utils.fbAnalytics(getView().getContext(), "ErrorLoadImg", null, null, null, 1);
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ties the host activity's lifetime to this fragment; requireNonNull throws if the
        // fragment is already detached.
        Objects.requireNonNull(getActivity()).finish();
    }
}
