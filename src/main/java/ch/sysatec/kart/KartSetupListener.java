/*
 * Callback for kart setup changes; the enum names which setup parameter changed.
 */
package ch.sysatec.kart;

interface KartSetupListener {

    void parameterChanged(SetupParameter parameter);



    enum SetupParameter {
        DrivePwmPeriod, SteeringMaxPosition, SteeringStepPeriod, SteeringEndSwitchAddress,
        HardwareSettings, UpdateInterval
    }
}
