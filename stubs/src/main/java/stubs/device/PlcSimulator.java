package stubs.device;

import java.net.InetAddress;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.wimpi.modbus.ModbusCoupler;
import net.wimpi.modbus.net.ModbusTCPListener;
import net.wimpi.modbus.procimg.SimpleInputRegister;
import net.wimpi.modbus.procimg.SimpleProcessImage;
import net.wimpi.modbus.procimg.SimpleRegister;

/**
 * Stand-in for the roaster PLC (a device): jamod's own Modbus TCP slave on 127.0.0.1 holding the
 * registers the program's PLC source reads and writes. Input registers: 0-7 bean, environment,
 * exhaust and ambient temperature (32-bit floats, high word first), 8-10 actual gas, airflow and
 * drum speed (percent x 10). Holding registers: 0-2 gas, airflow and drum speed controls (whole
 * percent, -1 = auto; written values are kept), 10 the software version (312 = 3.12). Once a
 * second the actuals follow the controls and the temperatures move towards what the gas gives.
 * Usage: PlcSimulator [port (default 5020)] [version (default 312)]
 */
public final class PlcSimulator {

    private static final double AMBIENT = 21;

    private PlcSimulator() {
    }

    public static void main(final String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 5020;
        int version = args.length > 1 ? Integer.parseInt(args[1]) : 312;

        SimpleProcessImage image = new SimpleProcessImage();
        SimpleInputRegister[] inputs = new SimpleInputRegister[11];
        for (int i = 0; i < inputs.length; i++) {
            inputs[i] = new SimpleInputRegister(0);
            image.addInputRegister(inputs[i]);
            image.addRegister(new SimpleRegister(0));
        }
        image.getRegister(0).setValue(60);
        image.getRegister(1).setValue(40);
        image.getRegister(2).setValue(60);
        image.getRegister(10).setValue(version);
        double[] temperatures = { AMBIENT, AMBIENT, AMBIENT, AMBIENT };
        double[] actuals = { 0, 0, 0 };

        ModbusCoupler.getReference().setProcessImage(image);
        ModbusCoupler.getReference().setMaster(false);
        ModbusCoupler.getReference().setUnitID(1);
        ModbusTCPListener listener = new ModbusTCPListener(3, InetAddress.getLoopbackAddress());
        listener.setPort(port);
        listener.start();
        System.out.println("PLC simulator listening on 127.0.0.1:" + port + ", version " + version);

        Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(() -> {
            for (int i = 0; i < actuals.length; i++) {
                int control = image.getRegister(i).toShort();
                if (control >= 0) {
                    actuals[i] = control;
                }
                inputs[8 + i].setValue((int) Math.round(actuals[i] * 10));
            }
            double environment = AMBIENT + 4 * actuals[0] * (1 - 0.25 * actuals[1] / 100);
            temperatures[1] += (environment - temperatures[1]) / 60;
            temperatures[0] += (temperatures[1] - temperatures[0]) / 200;
            temperatures[2] = 0.6 * temperatures[1] + 0.4 * temperatures[0];
            for (int i = 0; i < temperatures.length; i++) {
                int bits = Float.floatToIntBits((float) temperatures[i]);
                inputs[2 * i].setValue(bits >>> 16);
                inputs[2 * i + 1].setValue(bits & 0xffff);
            }
        }, 0, 1, TimeUnit.SECONDS);
    }
}
