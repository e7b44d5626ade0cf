/*
 * Shows the user's past orders in a list, loading only page 1 from a driver or client history
 * endpoint chosen by the stored mode. onCreateView takes over the host activity's toolbar to show
 * the title and a loader. It then sends the request, and historyResult fills the shared list and
 * hides that loader.
 */
package kz.tormebex;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import kz.tormebex.adapters.NewHistoryAdapter;
import kz.tormebex.models.HistoryModel;
import kz.tormebex.utils.StaticValues;
import kz.tormebex.utils.StringSaver;
import kz.tormebex.utils.taxiAPI;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MyHistoryFragment extends Fragment {
    private RecyclerView historyView;
    private NewHistoryAdapter historyAdapter;
    /**
     * Backing list handed to historyAdapter; historyResult refills it in place and then notifies
     * the adapter.
     */
    private List<HistoryModel> historyList = new ArrayList<>();
    private taxiAPI taxiAPI;
    private ImageView logoTb;
    private TextView titleTb;
    private ProgressBar loaderTb;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_history, container, false);

        historyView = view.findViewById(R.id.historyView);
        LinearLayoutManager historyManager = new LinearLayoutManager(getActivity());
        historyManager.setOrientation(LinearLayoutManager.VERTICAL);
        historyView.setLayoutManager(historyManager);
        historyAdapter = new NewHistoryAdapter(getActivity(), historyList);
        historyView.setAdapter(historyAdapter);

        taxiAPI = kz.tormebex.AppController.getApi();
        // These toolbar views live in the host activity, so its layout must contain these ids; the
        // logo is hidden while the title is shown.
        titleTb = getActivity().findViewById(R.id.titleTb);
        titleTb.setText(R.string.customsHistory);
        titleTb.setVisibility(View.VISIBLE);
        logoTb = getActivity().findViewById(R.id.logoTb);
        logoTb.setVisibility(View.GONE);
        loaderTb = getActivity().findViewById(R.id.loaderTb);
        // The loader stays visible until historyResult reports either a response or a failure.
        loaderTb.setVisibility(View.VISIBLE);

        // Both endpoints take the saved token and page 1; only the history owner's role differs.
        if(isDriver()){
            Log.e(StaticValues.logTag, "getHistoryByDriver");
            taxiAPI.getHistoryByDriver(StringSaver.getVal(getActivity(), StaticValues.token), 1).enqueue(historyResult);
        } else {
            Log.e(StaticValues.logTag, "getHistoryByClient");
            taxiAPI.getHistoryByClient(StringSaver.getVal(getActivity(), StaticValues.token), 1).enqueue(historyResult);
        }

        return view;
    }

    Callback<ArrayList<HistoryModel>> historyResult = new Callback<ArrayList<HistoryModel>>() {
        @Override
        public void onResponse(Call<ArrayList<HistoryModel>> call, Response<ArrayList<HistoryModel>> response) {
            // Hidden for any response, even an error code; the list is replaced only on success
            // with a body, so an error keeps the previous rows.
            loaderTb.setVisibility(View.GONE);
            Log.e(StaticValues.logTag, "historyResult: "+response.code()+" "+response.body());
            if(response.isSuccessful() && response.body() != null)
            {
                historyList.clear();
                historyList.addAll(response.body());
                historyAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onFailure(Call<ArrayList<HistoryModel>> call, Throwable t) {
            Log.e(StaticValues.logTag, "historyResult fail: "+t.getLocalizedMessage());
            loaderTb.setVisibility(View.GONE);
        }
    };

    /**
     * Driver here means the stored mode equals "taxi"; any other value, including empty, loads the
     * client history.
     */
    private boolean isDriver(){
        Log.e(StaticValues.logTag, "isDriver: "+StringSaver.getVal(getActivity(), StaticValues.mode));
        return StringSaver.getVal(getActivity(), StaticValues.mode).equals("taxi");
    }
}
