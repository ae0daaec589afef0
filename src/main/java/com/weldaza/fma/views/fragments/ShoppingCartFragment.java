/*
 * Reads the chosen services and an optional class from its arguments, lists each service with its
 * price in the default locale's currency, and shows their sum. Pay sends the service IDs and that
 * sum to the checkout service for the selected gym's site while a modal processing dialog shows.
 * On success a class purchase sets the fragment result and pops two fragments; otherwise a paid
 * message shows. A failed checkout shows the server's error.
 */
package com.weldaza.fma.views.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galrelor.data.services.http.services.MbDataService;
import com.galrelor.domain.apiModels.CheckoutModel;
import com.weldaza.fma.R;
import com.weldaza.fma.exception.ApplicationException;
import com.weldaza.fma.model.ClassData;
import com.weldaza.fma.model.Service;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.views.MainNavigationActivity;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The services chosen in the store and their total; Pay buys them. Paid for a class, the screen
 * returns to the class screen, which books it (fragment result 4095).
 */
public class ShoppingCartFragment extends FMAFragment {

    public static final String ARG_SERVICES = "ShoppingCartFragment.ARG_SERVICES";

    private DialogHelper dialogHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_shopping_cart, container, false);
        dialogHelper = new DialogHelper(getActivity());
        final List<Service> services = (List<Service>) getArguments().getSerializable(ARG_SERVICES);
        // The class travels under BuyServicesFragment's key; it is null when buying without a
        // class, which selects the paid-message path.
        final ClassData classToBuy = (ClassData) getArguments().getSerializable(BuyServicesFragment.ARG_CLASS);
        List<String> rows = new ArrayList<>();
        double total = 0;
        for (Service service : services) {
            rows.add(service.getName() + "  " + NumberFormat.getCurrencyInstance().format(service.getPrice()));
            // A service at 10.00 and one at 15.50 give a total of 25.50, shown as the default
            // locale's currency.
            total += service.getPrice();
        }
        ((ListView) v.findViewById(R.id.cart_list)).setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, rows));
        ((TextView) v.findViewById(R.id.cart_total)).setText(getString(R.string.cart_total, NumberFormat.getCurrencyInstance().format(total)));
        // Copied into a final local because the click listener cannot capture total, which the
        // loop reassigns.
        final double amount = total;
        v.findViewById(R.id.cart_pay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pay(services, amount, classToBuy != null);
            }
        });
        return v;
    }

    private void pay(List<Service> services, double amount, final boolean forClass) {
        // Only the IDs are sent; the amount is the total computed on this screen.
        List<Integer> items = new ArrayList<>();
        for (Service service : services) {
            items.add(service.getId());
        }
        dialogHelper.showModalProgressDialog(R.string.progress_dialog_processing_message);
        String siteId = String.valueOf(getFMAApplication().getSelectedGym().getSiteId());
        MbDataService.getServiceInstance().loadClassService().checkout(siteId, new CheckoutModel(items, amount), new Response.Listener<Void>() {
            @Override
            public void onResponse(Void response) {
                // The dialog is hidden before navigating so it does not outlive this fragment.
                dialogHelper.hideModalProgressDialog();
                MainNavigationActivity activity = (MainNavigationActivity) getActivity();
                if (forClass) {
                    // The result is set before popping this cart and the fragment below it, so the
                    // screen then on top can read it.
                    activity.setFragmentResult(4095);
                    activity.popFragmentStack();
                    activity.popFragmentStack();
                } else {
                    dialogHelper.showSuccessDialog(getString(R.string.cart_paid_message), null);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The VolleyError is turned into an ApplicationException so the dialog can show
                // the server's message.
                dialogHelper.showErrorDialog(ApplicationException.fromServer(error));
            }
        });
    }
}
