/* Stand-in for the Trainz engine library, libtrainz.so, which is not rebuilt:
   it only lets N3vAndroidLoader load a library of that name. */
int trainz_stub_loaded = 1;
