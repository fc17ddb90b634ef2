# A local-script data source: each run prints one record to standard output, "time,host".
import socket
import time

print(time.strftime("%Y-%m-%d %H:%M:%S") + "," + socket.gethostname())
