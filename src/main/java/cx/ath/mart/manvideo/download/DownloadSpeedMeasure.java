/*
 * Measures average throughput: init clears the byte count and records a start time, addSize adds
 * bytes, and finish fixes the end time; until finish is called, the current time is used as the
 * end. Rates are shown as text, scaled by powers of 1024, with three decimals.
 */
package cx.ath.mart.manvideo.download;

import java.text.DecimalFormat;

public class DownloadSpeedMeasure
{
	private long startTime, finishTime;
	private long size;

	private String getAptString(double speed)
	{
		// Example: 1536 is not under 1024, so it is divided to 1.5 and returned as "1.500K".
		if(speed < 1024)
		{
			return getFormattedDouble(speed);
		}
		speed /= 1024.0;
		if(speed < 1024)
		{
			return getFormattedDouble(speed) + "K";
		}
		speed /= 1024.0;
		if(speed < 1024)
		{
			return getFormattedDouble(speed) + "M";
		}
		speed /= 1024.0;
		return getFormattedDouble(speed) + "G";
	}
	private String getFormattedDouble(double val)
	{
		DecimalFormat df = new DecimalFormat();
		df.applyPattern("0");
		df.setMaximumFractionDigits(3);
		df.setMinimumFractionDigits(3);
		return df.format(val);
	}
	public void addSize(long size)
	{
		this.size += size;
	}
	public void finish()
	{
		finishTime = System.currentTimeMillis();
	}
	public String getBitApt()
	{
		return getAptString(getBitPerSecond());
	}
	public double getBitPerSecond()
	{
		return getBytePerSecond() * 8;
	}
	public String getByteApt()
	{
		return getAptString(getBytePerSecond());
	}
	/**
	 * 1秒あたりのbyte数を返す
	 * @return
	 */
	public double getBytePerSecond()
	{
		long timeDiffMS = System.currentTimeMillis();
		if(finishTime > 0)
		{
			timeDiffMS = finishTime;	//終了時間が設定されている
		}
		timeDiffMS -= startTime;
		// Only whole seconds count: 2500 ms gives 2, and anything under one second returns 0 to
		// avoid dividing by zero.
		long timeSec = timeDiffMS / 1000;
		if(timeSec == 0)
		{
			return 0;
		}
		// Long division: 5001 bytes over 2 seconds gives 2500.
		return size / timeSec;
	}
	public void init()
	{
		size = 0;
		startTime = System.currentTimeMillis();
	}
}
