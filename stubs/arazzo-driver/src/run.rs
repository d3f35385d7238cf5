// Stand-in for the Arazzo WASI driver, written for this project (see stubs/arazzo-driver/README.md).
