/*
 * Shows the user's balance, the bonus with the current city name, and the payment history list.
 * onCreateView sets the activity toolbar title, attaches an adapter over balanceList and enqueues
 * the payments request each time the view is created. balanceResult then fills the text fields and
 * refills that list in place before notifying the adapter.
 */
package kz.tormebex;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import kz.tormebex.adapters.BalanceAdapter;
import kz.tormebex.models.BalanceHistory;
import kz.tormebex.models.Comission;
import kz.tormebex.utils.StringSaver;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import static kz.tormebex.utils.StaticValues.lang;
import static kz.tormebex.utils.StaticValues.logTag;
import static kz.tormebex.utils.StaticValues.token;

public class BalanceFragment extends Fragment {

    TextView balance,bonusText;
    RecyclerView paysView;
    BalanceAdapter balanceAdapter;
    /**
     * Passed to BalanceAdapter at creation, then later cleared and refilled in place instead of
     * being reassigned.
     */
    List<Comission> balanceList = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_balance, container, false);
        ((TextView)getActivity().findViewById(R.id.toolTitle)).setText(getString(R.string.balance));
        balance=view.findViewById(R.id.balance);
        bonusText=view.findViewById(R.id.bonusText);

        paysView = view.findViewById(R.id.paysView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        paysView.setLayoutManager(linearLayoutManager);
        balanceAdapter = new BalanceAdapter(getActivity(), balanceList);
        paysView.setAdapter(balanceAdapter);
        // On first creation the list is still empty, so no rows show until the response arrives.
        balanceAdapter.notifyDataSetChanged();

        AppController.getApi().getMyPayments(StringSaver.getVal(getActivity(),token)).enqueue(balanceResult);
        return view;
    }

    Callback<BalanceHistory> balanceResult = new Callback<BalanceHistory>() {
        @Override
        public void onResponse(Call<BalanceHistory> call, Response<BalanceHistory> response) {
            Log.e(logTag,"Balance Result: "+response.code()+" "+ String.valueOf(response.body()));
            // Skipped when the fragment has detached, because getString and the views need an
            // attached activity.
            if(getActivity() != null){
                // A non-2xx or empty response leaves the screen unchanged.
                if(response.isSuccessful()&&response.body()!=null){
                    Log.e(logTag,"size: "+response.body().getHistory().size()+" ");
                    balance.setText(""+response.body().getBalance());
                    String curName = "";
                    // City name comes as "kk/ru/en"
                    switch (StringSaver.getVal(getActivity(),lang)){
                        case "kk":
                            curName=response.body().getCurrentCityName().split("/")[0];
                            break;
                        case "ru":
                            curName=response.body().getCurrentCityName().split("/")[1];
                            break;
                        case "en":
                            curName=response.body().getCurrentCityName().split("/")[2];
                            break;
                        default:
                            curName=response.body().getCurrentCityName().split("/")[0];
                            break;
                    }
                    // With a bonus of 500 and city part B, this reads 500, the unit string, the
                    // bonus label in parentheses, a comma, then B.
                    bonusText.setText(response.body().getBonus()+" "+getString(R.string.unit_kz)+" ("+getString(R.string.bonus)+"), "+curName);
                    balanceList.clear();
                    balanceList.addAll(response.body().getHistory());
                    balanceAdapter.notifyDataSetChanged();
                }

            }
        }

        @Override
        public void onFailure(Call<BalanceHistory> call, Throwable t) {

        }
    };
}
