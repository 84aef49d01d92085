/*
 * Feeds a list view one row per late-fee record, reusing recycled row views and keeping the list
 * as given.
 */
package cn.galbetec.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.galbetec.R;
import cn.galbetec.data.vo.GetLoanDetailVo;

import java.util.List;

/**
 * The late fees of a loan, one row each with its time and amount; an amount taken off (type 2)
 * shows with a minus.
 */
public class BMDetailAdapter extends BaseAdapter {
    private final Context context;
    private final List<GetLoanDetailVo.Latefees> latefees;

    public BMDetailAdapter(Context context, List<GetLoanDetailVo.Latefees> latefees) {
        this.context = context;
        this.latefees = latefees;
    }

    @Override
    public int getCount() {
        // A null list shows as an empty list instead of failing.
        return latefees == null ? 0 : latefees.size();
    }

    @Override
    public GetLoanDetailVo.Latefees getItem(int position) {
        return latefees.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids hold only while the list is unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps its layout and only its texts are reset below, so it never shows an
        // earlier record.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_late_fee, null);
        }
        // For example, type 2 with money 50 shows "-50元", and type 1 with money 30 shows "30元".
        GetLoanDetailVo.Latefees fee = getItem(position);
        ((TextView) convertView.findViewById(R.id.tv_time)).setText(fee.createTime);
        ((TextView) convertView.findViewById(R.id.tv_money)).setText((fee.type == 2 ? "-" : "") + fee.money + "元");
        return convertView;
    }
}
