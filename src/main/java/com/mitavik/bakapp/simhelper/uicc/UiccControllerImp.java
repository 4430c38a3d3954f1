/*
 * Gives reflective access to the platform's UiccController: an Imp proxy is built over the class
 * found by name, and its getInstance singleton becomes the instance that proxied calls target.
 */
package com.mitavik.bakapp.simhelper.uicc;

import android.content.Context;

import com.mitavik.bakapp.simhelper.ref.RefProxy;
import com.mitavik.bakapp.simhelper.ref.RefUtil;

public class UiccControllerImp extends RefProxy{
    public interface Imp {
        public Object getInstance();
        public Object[] getUiccCards();
    }

    private Imp mAImp = null;
    public Imp getImp(){
        return this.mAImp;
    }

    public UiccControllerImp(Context ctx){
    	
        Class<?> cls = RefUtil.tryClass("com.android.internal.telephony.uicc.UiccController");
       
        mAImp = (Imp) init(Imp.class, cls,null);
        // A failed lookup is only printed, so the constructor still reaches the check below.
        try {
			mIns = mAImp.getInstance();
		} catch (Exception e) {
			RefUtil.printfException(e);
		}
        RefUtil.assertNotNull("getInstance", mIns);
    }
}
