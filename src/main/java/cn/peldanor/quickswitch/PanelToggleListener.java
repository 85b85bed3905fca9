/*
 * Click handler for the drag button that hides the switch column when it is shown, and otherwise
 * refreshes every switch state before showing it.
 */
package cn.peldanor.quickswitch;

import android.view.View;

class PanelToggleListener implements View.OnClickListener {
    final ViewService service;

    PanelToggleListener(ViewService service) {
        this.service = service;
    }

	@Override
	public void onClick(View v) {
		if (service.container.getVisibility() == View.VISIBLE) {
			service.container.setVisibility(View.GONE);
		} else {
			service.refreshAllStates();
			service.container.setVisibility(View.VISIBLE);
		}
	}
}
