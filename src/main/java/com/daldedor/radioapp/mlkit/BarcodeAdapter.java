/*
 * Binds a list of Barcode objects to voucher rows, newest first, showing a spinner while a server
 * check runs and, once it finishes, a status icon, a code line, an info block and, for some
 * statuses, a redeem or unredeem button. getView reuses rows through a ViewHolder kept in the
 * row's tag, picks the visuals from getStatus(), and builds the info text from the barcode's
 * fields. Pressing the button calls updateBarcodeStatus, which sets CHECKING, tells the barcode's
 * listeners and starts a new background check. Nothing in this adapter listens for that result, so
 * redrawing the row rests with the registered BarcodeListeners.
 */
package com.daldedor.radioapp.mlkit;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.daldedor.radioapp.R;

import java.util.ArrayList;

public class BarcodeAdapter extends BaseAdapter {

    /**
     * Held by reference, so barcodes the caller adds to this list appear on the next redraw; the
     * adapter never changes the list itself.
     */
    private ArrayList<Barcode> arrBarcodes;
    private final LayoutInflater objInflater;
    /**
     * Taken from the inflater; used for string resources and handed to updateBarcodeStatus when a
     * button is pressed.
     */
    private final Context objContext;

    /**
     * Construct a new BarcodeAdapter object.
     *
     * @param inflater : The applicable inflater.
     */
    public BarcodeAdapter(LayoutInflater inflater, ArrayList<Barcode> arrBarcodes) {
        objContext = inflater.getContext();
        objInflater = inflater;
        this.arrBarcodes = arrBarcodes;
    }

    /**
     * Caches the row's child views so a recycled row skips the findViewById lookups.
     */
    private static class ViewHolder {
        ImageView objStatus, objMoreInfo;
        TextView objCode, objInfo;
        ProgressBar objSpinner;
        Button objToggleRedeemStatus;
    }

    @Override
    public int getCount() {
        return arrBarcodes.size();
    }

    @Override
    public Barcode getItem(int i) {
        return arrBarcodes.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Rows carry no distinct id, so position is the only key.
        return 0;
    }

    @Override
    public View getView(final int position, View objConvertView, ViewGroup objParent) {
        ConstraintLayout objView;
        ViewHolder viewHolder;

        // No recycled row was offered, so inflate one and cache its views; attachToRoot is false
        // because the list attaches the row itself.
        if (objConvertView == null) {
            objView = (ConstraintLayout) objInflater.inflate(R.layout.voucher_row, objParent, false);
            viewHolder  = new ViewHolder();
            viewHolder.objStatus = objView.findViewById(R.id.VoucherRowStatusImage);
            viewHolder.objSpinner = objView.findViewById(R.id.VoucherRowStatusCheckingSpinner);
            viewHolder.objCode = objView.findViewById(R.id.VoucherRowCode);
            viewHolder.objInfo = objView.findViewById(R.id.VoucherCodeInfo);
            viewHolder.objMoreInfo = objView.findViewById(R.id.VoucherCodeShowDetails);
            viewHolder.objToggleRedeemStatus = objView.findViewById(R.id.VoucherToggleRedeemedStatus);
            objView.setTag(viewHolder);
        } else {
            objView = (ConstraintLayout) objConvertView;
            viewHolder = (ViewHolder) objView.getTag();
        }

        // Newest barcode is shown first
        final Barcode currentBarcode = getItem(arrBarcodes.size() - position - 1);

        // Only a row that is checking hides the status icon, so every other one shows it again
        viewHolder.objStatus.setVisibility(View.VISIBLE);
        // Every case sets the spinner and button visibility, since a recycled row may still show
        // the state of a different barcode.
        switch (currentBarcode.getStatus()) {
            case CHECKING:
                // Show spinner
                viewHolder.objSpinner.setVisibility(View.VISIBLE);

                // Hide the status icon
                viewHolder.objStatus.setVisibility(View.INVISIBLE);

                // Hide the button option
                viewHolder.objToggleRedeemStatus.setVisibility(View.GONE);
                break;
            case RECOGNISED_SUCCESSFULLY_REDEEMED:
                // Hide spinner
                viewHolder.objSpinner.setVisibility(View.INVISIBLE);

                // Green thumbs up
                viewHolder.objStatus.setImageResource(R.drawable.ic_thumb_up_green_30dp);
                showHideToggleRedeemStatusButton(viewHolder.objToggleRedeemStatus, true);
                viewHolder.objToggleRedeemStatus.setText(objContext.getResources().getString(R.string.client_voucher_validator_unredeem_voucher));
                // The listener is replaced on each bind so a recycled row acts on the barcode it
                // now shows; false sends reset=1, which marks the voucher unredeemed.
                viewHolder.objToggleRedeemStatus.setOnClickListener(v -> handleButton(currentBarcode, false));
                break;
            case RECOGNISED_UNREDEEMED:
                // Hide spinner
                viewHolder.objSpinner.setVisibility(View.INVISIBLE);

                // Green Cycle Icon
                viewHolder.objStatus.setImageResource(R.drawable.ic_replay_green_30dp);
                showHideToggleRedeemStatusButton(viewHolder.objToggleRedeemStatus, true);
                viewHolder.objToggleRedeemStatus.setText(objContext.getResources().getString(R.string.client_voucher_validator_redeem_voucher));
                // True sends reset=0, asking the server to redeem the voucher.
                viewHolder.objToggleRedeemStatus.setOnClickListener(v -> handleButton(currentBarcode, true));
                break;
            case RECOGNISED_PREVIOUSLY_REDEEMED:
                // Hide spinner
                viewHolder.objSpinner.setVisibility(View.INVISIBLE);

                // Red Thumbs Down
                viewHolder.objStatus.setImageResource(R.drawable.ic_thumb_down_red_30dp);
                // A repeat scan gets the same unredeem option as a fresh redemption.
                showHideToggleRedeemStatusButton(viewHolder.objToggleRedeemStatus, true);
                viewHolder.objToggleRedeemStatus.setText(objContext.getResources().getString(R.string.client_voucher_validator_unredeem_voucher));
                viewHolder.objToggleRedeemStatus.setOnClickListener(v -> handleButton(currentBarcode, false));
                break;
            case RECOGNISED_PREVIOUSLY_REFUNDED:
                // Hide spinner
                viewHolder.objSpinner.setVisibility(View.INVISIBLE);

                // Red Thumbs Down
                viewHolder.objStatus.setImageResource(R.drawable.ic_thumb_down_red_30dp);
                // Refunded vouchers offer no toggle.
                showHideToggleRedeemStatusButton(viewHolder.objToggleRedeemStatus, false);
                break;
            case UNRECOGNISED:
            // Also covers UNABLE_TO_CHECK, which has no case of its own.
            default:
                // Hide spinner
                viewHolder.objSpinner.setVisibility(View.INVISIBLE);

                // Red Thumbs Down
                viewHolder.objStatus.setImageResource(R.drawable.ic_thumb_down_red_30dp);
                showHideToggleRedeemStatusButton(viewHolder.objToggleRedeemStatus, false);
                break;
        }

        String strBarcode = currentBarcode.getFirebaseVisionBarcodeRawValue();
        // The product code is appended only when known and not equal to the raw value ignoring
        // case: raw "abc123" with code "ABC123" shows "abc123", with code "P7" shows "abc123 -
        // P7".
        if (!currentBarcode.getProductCode().isEmpty() && !currentBarcode.getProductCode().equalsIgnoreCase(strBarcode)) {
            strBarcode += " - " + currentBarcode.getProductCode();
        }

        viewHolder.objCode.setText(strBarcode);
        // Position 0 is always the newest barcode because of the reversed index, so with three
        // barcodes index 2 is drawn white and indexes 1 and 0 grey.
        viewHolder.objCode.setTextColor(Color.parseColor(position == 0 ? "#ffffff" : "#cccccc"));

        String strInfo = "";
        if (!currentBarcode.getInstanceOrProductTitle().isEmpty()) {
            strInfo += "Voucher: " + currentBarcode.getInstanceOrProductTitle() + "\n";
        }
        // Timestamps stay at -1 unless the server sent them, so a value above zero marks a field
        // worth showing.
        if (currentBarcode.getPurchasedTimestamp() > 0) {
            strInfo += "Purchased: " + currentBarcode.getPurchased() + "\n";
        }
        if (currentBarcode.getExpiryTimestamp() > 0) {
            strInfo += "Expires: " + currentBarcode.getExpiry() + "\n";
        }
        if (currentBarcode.getRedeemedTimestamp() > 0) {
            strInfo += "Redeemed: " + currentBarcode.getRedeemed() + "\n";
        }
        if (currentBarcode.getUnredeemedTimestamp() > 0) {
            strInfo += "Unredeemed: " + currentBarcode.getUnredeemed() + "\n";
        }
        if (currentBarcode.getRefundedTimestamp() > 0) {
            strInfo += "Refunded: " + currentBarcode.getRefunded() + "\n";
        }

        // The blank line separating the details from the list is added only when the list has
        // content.
        if (!strInfo.isEmpty()) {
            strInfo = "\n" + strInfo;
        }
        viewHolder.objInfo.setText(currentBarcode.getDetails() + strInfo);
        viewHolder.objInfo.setTextColor(Color.parseColor(position == 0 ? "#ffffff" : "#cccccc"));

        // The details button is not used
        viewHolder.objMoreInfo.setVisibility(View.GONE);

        return objView;
    }

    private void showHideToggleRedeemStatusButton(Button objButton, boolean blnShow) {
        if (blnShow) {
            objButton.setVisibility(View.VISIBLE);
        } else {
            objButton.setVisibility(View.GONE);
            // The cast needs the button's parent to be a ConstraintLayout; zeroing the margins
            // stops the hidden button from leaving a gap.
            ConstraintLayout.LayoutParams objParams = (ConstraintLayout.LayoutParams) objButton.getLayoutParams();
            objParams.setMargins(0, 0, 0, 0);
            objButton.setLayoutParams(objParams);
        }
    }

    /**
     * With false the server is asked to unredeem, with true to redeem; the row shows the spinner
     * once it is redrawn with the CHECKING status.
     */
    private void handleButton(Barcode barcode, boolean blnForceRedeemed) {
        barcode.updateBarcodeStatus(objContext, blnForceRedeemed);
    }
}
