/*
 * Holds a vertical and a horizontal mirror flag, both false unless given to the constructor.
 */
package com.jaltatia.media.common;

public class MirrorParameter {
    public boolean verticalValue;
    public boolean horizontalValue;

    public MirrorParameter(){
        verticalValue = false;
        horizontalValue = false;
    }

    public MirrorParameter(boolean _verticalValue,boolean _horizontalValue){
        this.verticalValue = _verticalValue;
        this.horizontalValue = _horizontalValue;
    }

    /**
     * Copies both flags from newParam and returns true only if either changed, e.g. (false,false)
     * given (true,false) returns true; a null newParam throws NullPointerException.
     */
    public boolean updateParameter(MirrorParameter newParam){
        boolean bResult = false;

        if( (this.verticalValue !=  newParam.verticalValue) || (this.horizontalValue !=  newParam.horizontalValue)){
            bResult = true;
        }
        this.verticalValue =  newParam.verticalValue;
        this.horizontalValue =  newParam.horizontalValue;

        return bResult;
    }

}
